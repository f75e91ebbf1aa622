package com.pridavia.wordteaching

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.pridavia.wordteaching.helpers.getDate
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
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

// signed out, with an empty database and an empty Storage, on a device whose user granted the microphone and storage
fun startAfresh() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    )
    FirebaseAuth.getInstance().signOut()
    FirebaseDatabase.getInstance().reference.setValue(null)
    emptyStorage()
    idle()
}

// every file that Storage keeps is gone
fun emptyStorage() = File(System.getProperty("java.io.tmpdir"), "storage-stand-in").deleteRecursively()

private var teachers = 0

// an e-mail that no account has yet in this process
fun newEmail(): String = "teacher${++teachers}@school.example"

fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).setup().get().also { idle() }

fun startedActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

fun click(root: View, id: Int) {
    root.findViewById<View>(id).performClick()
    idle()
}

fun fill(root: View, vararg fields: Pair<Int, String>) {
    for ((id, text) in fields) root.findViewById<EditText>(id).setText(text)
}

// the teacher's dialog of MainActivity, on its tab Login (0) or Register (1)
fun teacherDialog(main: MainActivity, tab: Int): View {
    click(main.window.decorView, R.id.techerchoice)
    val root = (main.supportFragmentManager.findFragmentByTag("dialog") as DialogFragment).view!!
    root.findViewById<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
    idle()
    return root
}

fun register(main: MainActivity, email: String, password: String, code: String): View {
    val root = teacherDialog(main, 1)
    fill(root, R.id.email_register to email, R.id.password_register to password, R.id.student_code_register to code)
    click(root, R.id.register_btn)
    return root
}

fun login(main: MainActivity, email: String, password: String): View {
    val root = teacherDialog(main, 0)
    fill(root, R.id.username_login to email, R.id.password_login to password)
    click(root, R.id.login_btn)
    return root
}

// a teacher registered through MainActivity, in the TeacherActivity that this opens
fun signedInTeacher(code: String = "class42"): TeacherActivity {
    register(open(MainActivity::class.java), newEmail(), "secret1", code)
    return open(TeacherActivity::class.java, startedActivity())
}

// what a teacher made before uploading: a recording and an import of today, an import of another day
val made = mapOf(
    "${getDate()}_lesson1.3gp" to ByteArray(64) { it.toByte() },
    "${getDate()}_poem.txt" to "Roses are red".toByteArray(),
    "2020-01-01_old.txt" to "Old words".toByteArray()
)

// a teacher of class42 who listed what was made and uploaded it from the toolbar
fun uploadingTeacher(): TeacherActivity {
    val teacher = signedInTeacher()
    made.forEach { (name, bytes) -> File(teacher.externalCacheDir, name).writeBytes(bytes) }
    pullToRefresh(teacher.findViewById(R.id.swipe_refresh))
    shadowOf(teacher).clickMenuItem(R.id.menu_upload)
    idle()
    return teacher
}

// opens the folder of this date from a list of date folders: the list of its files
fun openFolder(activity: Activity, folders: RecyclerView, date: String): RecyclerView {
    folders.getChildAt(rowsOf(folders).indexOf(listOf(date))).performClick()
    idle()
    return activity.findViewById(R.id.recycler_open_folder)
}

// Up with a folder open closes it, back to the list of date folders
fun upClosesTheFolder(activity: Activity, folders: Int) {
    shadowOf(activity).clickMenuItem(android.R.id.home)
    idle()
    assertNull(activity.findViewById(R.id.recycler_open_folder))
    assertTrue(activity.findViewById<View>(folders).isShown)
}

// the rows today's folder shows: name, date, link and the remove button's word
fun todaysRows(): Set<List<Any?>> {
    val links = read("Students/class42/list") as Map<*, *>
    val today = made.keys.filter { it.startsWith(getDate()) }
    return today.map { listOf(it, getDate(), links[it.substringBefore(".")], "Remove") }.toSet()
}

// Up at the root of the activity asks to log out; the question is answered with this button
fun upThenAnswer(activity: Activity, button: Int) {
    shadowOf(activity).clickMenuItem(android.R.id.home)
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertEquals("You are about to log out, are you sure ?", shadowOf(dialog).message)
    dialog.getButton(button).performClick()
    idle()
}

// the file that Storage keeps at this path, through its download link
fun stored(path: String): File? {
    var file: File? = null
    FirebaseStorage.getInstance().reference.child(path).downloadUrl.addOnSuccessListener { file = File(it.path!!) }
    idle()
    return file
}

// the rows of a list on screen, each as its texts
fun rowsOf(list: ViewGroup): List<List<String>> = (0 until list.childCount).map { texts(list.getChildAt(it)) }

// a download runs away from the main thread: waits up to 5 s for the file to hold these bytes
fun downloaded(activity: Activity, name: String, bytes: ByteArray): Boolean {
    val file = File(activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), name)
    repeat(50) {
        if (file.isFile && file.readBytes().contentEquals(bytes)) return true
        Thread.sleep(100)
    }
    return false
}
