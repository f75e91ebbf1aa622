package com.pridavia.wordteaching

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// Helpers the tests share: run what is posted, read the screen and the database, start afresh.

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}

// every text on the activity's window and on the dialogs still showing
fun shownTexts(activity: Activity): List<String> = texts(activity.window.decorView) +
    ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }

fun read(path: String): Any? {
    var value: Any? = null
    FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            value = snapshot.getValue(Any::class.java)
        }

        override fun onCancelled(error: DatabaseError) {}
    })
    idle()
    return value
}

// signed out, with an empty database
fun startAfresh() {
    FirebaseAuth.getInstance().signOut()
    FirebaseDatabase.getInstance().reference.setValue(null)
    idle()
}
