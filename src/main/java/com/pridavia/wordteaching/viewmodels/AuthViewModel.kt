/*
 * Registers and signs in teachers with Firebase Authentication, and reserves a student code for
 * each new teacher under the Realtime Database node "Students". Registration starts two one-time
 * reads. creatingFolderSet loads every taken code into a set, while a direct read of
 * Students/<code> adds that code when it already exists, and then decides. A free code is written
 * first, and only then is the account created. On success a "teachers" record links the uid to the
 * email and code. On failure the reservation is removed again. The outcome goes to observers
 * through registeredMutable, while signIn opens TeacherActivity directly.
 */
package com.pridavia.wordteaching.viewmodels

import android.app.ProgressDialog
import android.content.Intent
import android.util.Log
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.pridavia.wordteaching.MainActivity
import com.pridavia.wordteaching.TeacherActivity
import com.pridavia.wordteaching.models.StudentFolder

class AuthViewModel: ViewModel() {

    private var auth: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * Set only when account creation finishes: true once the teacher record has been sent, false
     * when the task fails. A cancelled read or a taken code leaves it unchanged.
     */
    var registeredMutable: MutableLiveData<Boolean> = MutableLiveData()
    private var teacherEmail: String? = null
    /**
     * Codes known to be taken. It is replaced whole by setStudentFolder and grown one entry at a
     * time by the direct read during registration.
     */
    private var studentFolderSet: HashSet<String> = HashSet()

    /**
     * Uses value rather than postValue, so it must run on the main thread, where Firebase delivers
     * the listeners that call it.
     */
    private fun setRegistered(registered: Boolean) {
        registeredMutable.value = registered
    }

    // all the auth are here
    fun authWithEmailAndPassword(email: String, password: String, studentPassword: String, view: View) {
        teacherEmail = email
        // Dismissed on each branch that ends the attempt: cancelled read, taken code, finished
        // account task, or rejected arguments.
        val progressDialog =
            ProgressDialog(MainActivity.applicationContext())
        progressDialog.setTitle("Registering ... ")
        progressDialog.show()

        // if everything is ok the user is created and store in the Firebase database
        val databaseReference = FirebaseDatabase.getInstance().reference.child("Students")
        val folderMap = HashMap<String, String>()
        // Repeats the child key as a value, which is what creatingFolderSet collects from each
        // folder.
        folderMap["code"] = studentPassword
        folderMap["default"] = ""

        // this is to make sure we are not going to try to create a node with the same name than already exit
        // if so the user will have to pick a new name
        creatingFolderSet()
        // The set may not be filled yet, so the code is read once more and checked when it arrives
        databaseReference.child(studentPassword).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                Log.e("firebase", error.message)
                // Nothing has been written yet, so only the dialog needs closing.
                progressDialog.dismiss()
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // A non-null value means Students/<code> already exists. For example, asking for
                // "abc" while Students/abc holds code "abc" adds "abc", and the check below
                // rejects it. A missing node gives null, leaving the decision to whatever the full
                // read has loaded.
                snapshot.getValue(StudentFolder::class.java)?.let { studentFolderSet.add(it.code) }
                if (foldersExists(studentPassword)) {
                    Snackbar.make(view, "Sorry the Student password is already taken, please pick another one", Snackbar.LENGTH_LONG).show()
                    progressDialog.dismiss()
                } else {
                    // The code is reserved before the account exists, which is why both failure
                    // paths below write null here to release it.
                    databaseReference.child(studentPassword).setValue(folderMap)

                    // this will register the teacher in FireBase
                    try {
                        // The catch below handles the IllegalArgumentException thrown before any
                        // task starts, such as for an empty email or password.
                        auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener { task ->
                            progressDialog.dismiss()
                            if (task.isSuccessful) {
                                val fireUser = auth.currentUser
                                // After a successful creation, currentUser is the new account.
                                val fireUserID = fireUser!!.uid
                                // fillUpIds in MainActivityViewModel looks for this uid among the
                                // keys under "teachers" to send a returning teacher to
                                // TeacherActivity.
                                val reference = FirebaseDatabase.getInstance().reference.child("teachers").child(fireUserID)
                                val hashMap = HashMap<String, String>()
                                hashMap["id"] = fireUserID
                                hashMap["email"] = email
                                hashMap["studentPassword"] = studentPassword
                                reference.setValue(hashMap)
                                // Sent right after setValue is issued, without waiting for the
                                // write to be confirmed.
                                setRegistered(true)
                            } else {
                                Log.i("connection", "failed")
                                // the code is freed again for the teacher's next try
                                databaseReference.child(studentPassword).setValue(null)
                                setRegistered(false)
                            }
                        }.addOnFailureListener { e ->
                            val messageParts = e.toString().split(":").toTypedArray()
                            // Shows the text between the first and second colon of the exception
                            // string, so "SomeException: bad email" gives " bad email". This
                            // listener runs as well as the completion listener, which has already
                            // released the code.
                            Snackbar.make(view, messageParts[1], Snackbar.LENGTH_SHORT).show()
                            setRegistered(false)
                        }
                    } catch (e: IllegalArgumentException) {
                        progressDialog.dismiss()
                        databaseReference.child(studentPassword).setValue(null)
                        Snackbar.make(
                            view,
                            "You did not fill all the fields",
                            Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
    }

    /**
     * On success, TeacherActivity replaces the task. Because it is started from the application
     * context, FLAG_ACTIVITY_NEW_TASK is required. An unsuccessful task only shows the failure
     * text. A rejected empty field is caught before any task starts.
     */
    fun signIn(email: String, password: String, view: View) {
        try {
            auth.signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val intent = Intent(MainActivity.applicationContext(), TeacherActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    MainActivity.applicationContext().startActivity(intent)
                }
            }.addOnFailureListener { e ->
                val messageParts = e.toString().split(":").toTypedArray()
                Snackbar.make(view, messageParts[1], Snackbar.LENGTH_SHORT).show()
            }
        } catch (e: IllegalArgumentException) {
            Snackbar.make(
                view,
                "You did not fill all the fields",
                Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Builds a fresh set from the code value of every child, not from the keys, and swaps it in
     * whole. Any entry added to the old set in the meantime is replaced.
     */
    fun creatingFolderSet() {
        val folderSet: HashSet<String> = HashSet()
        val firebaseDatabase = FirebaseDatabase.getInstance()
        val databaseReference = firebaseDatabase.reference.child("Students")

        // read once: a lasting listener would be added again on every registration
        databaseReference.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                Log.e("firebase", error.message)
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                for (folder in snapshot.children) {
                    val std = folder.getValue(StudentFolder::class.java)
                    folderSet.add(std!!.code)
                }
                Log.i("set", folderSet.toString())
                setStudentFolder(folderSet)
            }
        })
    }

    fun setStudentFolder(studentSet: HashSet<String>) {
        studentFolderSet = studentSet
    }

    /**
     * Exact, case-sensitive match against the codes loaded so far.
     */
    private fun foldersExists(folderPass: String): Boolean {
        Log.i("is it new", studentFolderSet.contains(folderPass).toString())
        return studentFolderSet.contains(folderPass)
    }
}
