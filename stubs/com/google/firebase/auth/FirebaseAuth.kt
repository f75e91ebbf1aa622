// Stand-in for Firebase Authentication, which is not served here: a sign-in service, so a plain
// stand-in. Accounts live in memory for as long as the process; e-mail + password are checked,
// anonymous sign-in, sign-out and deleting a user work. Only the members the app calls exist.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseAuth private constructor() {

    // e-mail -> password and user
    private val accounts = HashMap<String, Pair<String, FirebaseUser>>()

    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        require(email.isNotEmpty() && password.isNotEmpty()) { "An e-mail and a password are needed" }
        if (accounts.containsKey(email)) return failure("This e-mail address is already used by an account")
        if (password.length < 6) return failure("The password must have 6 characters or more")
        val user = FirebaseUser(UUID.randomUUID().toString(), this)
        accounts[email] = password to user
        return signedIn(user)
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        require(email.isNotEmpty() && password.isNotEmpty()) { "An e-mail and a password are needed" }
        val (known, user) = accounts[email] ?: return failure("No account has this e-mail address")
        if (known != password) return failure("The password is wrong")
        return signedIn(user)
    }

    fun signInAnonymously(): Task<AuthResult> = signedIn(FirebaseUser(UUID.randomUUID().toString(), this))

    fun signOut() {
        currentUser = null
    }

    internal fun remove(user: FirebaseUser) {
        accounts.values.removeIf { it.second == user }
        if (currentUser == user) signOut()
    }

    private fun signedIn(user: FirebaseUser): Task<AuthResult> {
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    // the message follows a colon in the exception's text, as the app reads it
    private fun failure(message: String): Task<AuthResult> = Tasks.forException(Exception(message))

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
