// Stand-in for Firebase Authentication's user (see FirebaseAuth.kt): its id, and deleting it.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor(val uid: String, private val auth: FirebaseAuth) {

    // removes the account and signs it out
    fun delete(): Task<Void> {
        auth.remove(this)
        return Tasks.forResult(null)
    }
}

// what a sign-in hands to its listeners
class AuthResult internal constructor(val user: FirebaseUser)
