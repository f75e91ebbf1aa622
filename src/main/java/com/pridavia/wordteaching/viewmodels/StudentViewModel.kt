/*
 * Lets a student enter with a teacher's code. setCode stores the code, and connect signs in
 * anonymously. checkCode then scans the keys under "Students" for an exact match. A match closes
 * both dialogs and starts StudentActivity in a fresh task with the code as the "code" extra. No
 * match signs the anonymous user out again and closes the code dialog. setCode must come before
 * connect, because checkCode reads codeMutable.value.
 */
package com.pridavia.wordteaching.viewmodels

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.pridavia.wordteaching.StudentActivity

class StudentViewModel: ViewModel() {

    var listOfLinksMutable: MutableLiveData<List<String>> = MutableLiveData()
    var codeMutable: MutableLiveData<String> = MutableLiveData()
    private var links: List<String> = listOf()
    private var code: String? = null

    fun setListOfLinks(list: List<String>) {
        links = list
        listOfLinksMutable.value = links
    }

    /**
     * Both setters write with value, so they must be called on the main thread.
     */
    fun setCode(pass: String) {
        code = pass
        codeMutable.value = code
    }

    /**
     * The progress dialog appears only after anonymous sign-in succeeds. A failed sign-in shows
     * the text between the first two colons of the exception, and the code dialog stays open.
     */
    fun connect(view: View, activity: Activity, dialogFragment: DialogFragment) {
        val progressDialog = ProgressDialog(activity)
        val firebaseAuth = FirebaseAuth.getInstance()
        firebaseAuth.signInAnonymously().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                progressDialog.setTitle("Checking the code")
                progressDialog.show()
                checkCode(view, activity, dialogFragment, progressDialog)
            }
        }.addOnFailureListener { e ->
            val messageParts = e.toString().split(":").toTypedArray()
            Snackbar.make(view, messageParts[1], Snackbar.LENGTH_SHORT).show()
        }
    }

    /*
        This is to check if the code exist in the Firebase database if not we make sure to sign
        out the user since he never succesfully logged and destroyed the dialogFragment which ask
        his registered code.
    */
    private fun checkCode(view: View, activity: Activity, dialogFragment: DialogFragment, progressDialog: ProgressDialog) {
        val databaseReference = FirebaseDatabase.getInstance().getReference("Students")
        databaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Compares child keys, which are the codes themselves. A null code never equals a
                // key string, so it takes the not-found branch.
                var found = false
                for (folderCode in dataSnapshot.children) {
                    if (codeMutable.value == folderCode.key.toString()) {
                        found = true
                        break
                    }
                }
                if (found) {
                    progressDialog.dismiss()
                    dialogFragment.dismiss()

                    val intent = Intent(activity, StudentActivity::class.java)
                    // Clears the back stack, so Back from StudentActivity does not return to the
                    // code entry screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("code", codeMutable.value)
                    activity.startActivity(intent)
                } else {
                    progressDialog.dismiss()
                    // Signs out the anonymous session that connect opened, since the code was not
                    // accepted.
                    FirebaseAuth.getInstance().signOut()
                    dialogFragment.dismiss()
                }
            }

            // On a cancelled read the anonymous session stays signed in, and the code dialog stays
            // open for another try.
            override fun onCancelled(databaseError: DatabaseError) {
                progressDialog.dismiss()
                Snackbar.make(view, databaseError.message, Snackbar.LENGTH_SHORT).show()
            }
        })
    }

}
