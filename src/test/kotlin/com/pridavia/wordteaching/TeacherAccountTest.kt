/*
 * Covers teacher accounts through MainActivity's teacher dialog: registering, refused codes, field
 * checks, login and logging out. The checks read the records written under Students/<code> and
 * teachers/<uid>, the intents started and the texts shown. signedOutTeacher leaves an account
 * whose code class42 is already taken, and the next screen is opened signed out.
 */
package com.pridavia.wordteaching

import android.app.AlertDialog
import android.content.Intent
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.google.firebase.auth.FirebaseAuth
import com.pridavia.wordteaching.viewmodels.AuthViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TeacherAccountTest {

    @Before
    fun setUp() = startAfresh()

    // a teacher of class42 who registered, then logged out: the e-mail (the password is secret1)
    private fun signedOutTeacher(): String {
        // Each call gives a new address, so a registration never collides with an account made
        // earlier in the process.
        val email = newEmail()
        register(open(MainActivity::class.java), email, "secret1", "class42")
        FirebaseAuth.getInstance().signOut()
        // Takes the TeacherActivity intent started by the registration, so later startedActivity
        // calls see only new intents.
        startedActivity()
        return email
    }

    @Test
    fun registerStoresCodeAndTeacherThenOpensTeacherActivity() {
        register(open(MainActivity::class.java), "ana@school.example", "secret1", "class42")
        // Registering writes the code record with its code and an empty "default" entry.
        assertEquals(mapOf("code" to "class42", "default" to ""), read("Students/class42"))
        val uid = FirebaseAuth.getInstance().uid!!
        // The teacher record keeps the student code under studentPassword, next to the uid and the
        // e-mail.
        assertEquals(mapOf("id" to uid, "email" to "ana@school.example", "studentPassword" to "class42"), read("teachers/$uid"))
        val intent = startedActivity()!!
        assertEquals(TeacherActivity::class.java.name, intent.component!!.className)
        // Both flags start a new task and clear the old one, so Back does not lead back to
        // MainActivity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.flags)
        val teacher = open(TeacherActivity::class.java, intent)
        assertEquals("Share", teacher.findViewById<Toolbar>(R.id.toolbar).title)
    }

    @Test
    fun takenCodeShowsSnackbarAndCreatesNothing() {
        signedOutTeacher()
        // A snapshot of the whole database, compared afterwards to show that the refused
        // registrations wrote nothing.
        val stored = read("")
        val main = open(MainActivity::class.java)
        val second = newEmail()
        register(main, second, "secret2", "class42")
        assertTrue(shownTexts(main).contains("Sorry the Student password is already taken, please pick another one"))
        assertEquals(stored, read(""))
        assertNull(startedActivity())
        // The second account was not created, so signing in with it does not succeed.
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword(second, "secret2").isSuccessful)
        // also when the teacher registers before the screen has read the codes
        AuthViewModel().authWithEmailAndPassword(newEmail(), "secret3", "class42", main.window.decorView)
        // Runs what the direct call posted before the database is read again.
        idle()
        assertEquals(stored, read(""))
        assertNull(startedActivity())
    }

    @Test
    fun badFieldsAreMarkedAndNothingIsSent() {
        val main = open(MainActivity::class.java)
        // Each case holds the field values, the field that must be marked and its error text, with
        // exactly one bad field per case.
        val cases = listOf(
            Triple(arrayOf("ana@", "secret1", "class42"), R.id.email_register, "name@mail.example"),
            Triple(arrayOf("ana@school.example", "12345", "class42"), R.id.password_register, "The user's password is too short"),
            Triple(arrayOf("ana@school.example", "secret1", "abc"), R.id.student_code_register, "Student's password is too short")
        )
        for ((fields, marked, error) in cases) {
            val root = register(main, fields[0], fields[1], fields[2])
            assertEquals(error, root.findViewById<EditText>(marked).error?.toString())
            // Pops the back stack before the next case opens the teacher dialog again.
            main.supportFragmentManager.popBackStackImmediate()
        }
        // No case wrote a code record or signed a user in.
        assertNull(read("Students"))
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun loginOpensTeacherActivity() {
        val email = signedOutTeacher()
        login(open(MainActivity::class.java), email, "secret1")
        assertEquals(TeacherActivity::class.java.name, startedActivity()!!.component!!.className)
    }

    @Test
    fun loginFailuresShowTheirMessageAndStay() {
        val email = signedOutTeacher()
        var main = open(MainActivity::class.java)
        // The message is matched after trimming its surrounding spaces.
        login(main, email, "wrong11")
        assertTrue(shownTexts(main).map { it.trim() }.contains("The password is wrong"))
        main = open(MainActivity::class.java)
        // Empty fields are refused with their own message, and no activity starts and no user is
        // signed in.
        login(main, "", "")
        assertTrue(shownTexts(main).contains("You did not fill all the fields"))
        assertNull(startedActivity())
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun signedInTeacherGoesStraightToTeacherActivity() {
        register(open(MainActivity::class.java), newEmail(), "secret1", "class42")
        // Takes the registration's intent. The account stays signed in.
        startedActivity()
        open(MainActivity::class.java)
        // With a user still signed in, opening MainActivity starts TeacherActivity at once.
        assertEquals(TeacherActivity::class.java.name, startedActivity()!!.component!!.className)
    }

    @Test
    fun upAtTheRootAsksThenLogsOut() {
        val teacher = signedInTeacher()
        // Answering No keeps the user, starts nothing and leaves the activity open. Answering Yes
        // signs out, finishes the activity and starts MainActivity.
        upThenAnswer(teacher, AlertDialog.BUTTON_NEGATIVE)
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        assertNull(startedActivity())
        assertFalse(teacher.isFinishing)
        upThenAnswer(teacher, AlertDialog.BUTTON_POSITIVE)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(teacher.isFinishing)
        assertEquals(MainActivity::class.java.name, startedActivity()!!.component!!.className)
    }
}
