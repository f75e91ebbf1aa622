/*
 * Runs the student side against what uploadingTeacher left under the code class42. It covers the
 * code dialog, the list of date folders, an open folder's rows, downloads, removals and logging
 * out. setUp signs the teacher out and takes every intent started so far, so that each test sees
 * only the intents its own student actions start.
 */
package com.pridavia.wordteaching

import android.app.AlertDialog
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.pridavia.wordteaching.helpers.getDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class StudentTest {

    private lateinit var main: MainActivity

    // class42's teacher uploaded two files today and one on another day, then left the device
    @Before
    fun setUp() {
        startAfresh()
        uploadingTeacher()
        FirebaseAuth.getInstance().signOut()
        // Drains every intent the teacher's steps started, so later startedActivity calls return
        // only the student's.
        while (startedActivity() != null) continue
        main = open(MainActivity::class.java)
    }

    private fun enterCode(code: String) {
        // MainActivity shows the student dialog under the tag "student".
        click(main.window.decorView, R.id.studentchoice)
        val root = dialogView(main, "student")
        fill(root, R.id.student_code_input to code)
        click(root, R.id.student_connect_btn)
    }

    private fun student(): StudentActivity {
        enterCode("class42")
        // StudentActivity is opened with the intent that the connect started.
        return open(StudentActivity::class.java, startedActivity())
    }

    // today's folder, opened from the folder list
    private fun todaysFiles(student: StudentActivity): RecyclerView =
        openFolder(student, student.findViewById(R.id.recycler_student), getDate())

    @Test
    fun knownCodeOpensTheFoldersOfThatCode() {
        val student = student()
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        assertNull(main.supportFragmentManager.findFragmentByTag("student"))
        assertEquals("Get files", student.findViewById<Toolbar>(R.id.toolbar).title)
        val folders = rowsOf(student.findViewById(R.id.recycler_student))
        // There are two folders, one for today's uploads and one for the other day's import. They
        // are sorted because the list's order is not fixed.
        assertEquals(listOf(listOf("2020-01-01"), listOf(getDate())), folders.sortedBy { it[0] })
    }

    @Test
    fun unknownCodeSignsOutAndClosesTheDialog() {
        // An unknown code leaves nobody signed in, no dialog and no activity started.
        enterCode("nope99")
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(main.supportFragmentManager.findFragmentByTag("student"))
        assertNull(startedActivity())
    }

    @Test
    fun aFolderShowsItsOwnFilesWithoutRemoveButtonsAlsoAfterARecreation() {
        enterCode("class42")
        // The controller is kept so that the same activity can be recreated later.
        val controller = Robolectric.buildActivity(StudentActivity::class.java, startedActivity()).setup()
        todaysFiles(controller.get())
        for (recreated in listOf(false, true)) {
            // After a recreation the open folder and its rows must be shown again.
            if (recreated) controller.recreate().also { idle() }
            val files = controller.get().findViewById<RecyclerView>(R.id.recycler_open_folder)
            assertTrue(files.isShown)
            assertEquals(todaysRows(), rowsOf(files).toSet())
            for (i in 0 until files.childCount) {
                // Students cannot remove files: every row's remove button is invisible.
                assertEquals(View.INVISIBLE, files.getChildAt(i).findViewById<View>(R.id.swipe_btn).visibility)
            }
        }
    }

    @Test
    fun anOpenFolderEmptiesWhenItsLastFilesAreRemoved() {
        val files = todaysFiles(student())
        // Clearing the file list stored under the code must empty the open folder without
        // reopening it.
        FirebaseDatabase.getInstance().getReference("Students/class42/list").setValue(null)
        idle()
        assertEquals(0, files.childCount)
    }

    @Test
    fun tappingAFileGoneFromStorageSaysSoOnTheStudentsScreen() {
        val student = student()
        val files = todaysFiles(student)
        // The files vanish from Storage while their rows are still on screen.
        emptyStorage()
        files.getChildAt(0).performClick()
        idle()
        // The latest dialog is no longer showing, and the screen says that no file is stored.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(shownTexts(student).any { it.contains("No file is stored") })
    }

    @Test
    fun tappingAFileDownloadsItsBytes() {
        val student = student()
        val files = todaysFiles(student)
        val name = "${getDate()}_lesson1.3gp"
        // The row is found by its name, because the row order is not fixed.
        files.getChildAt(rowsOf(files).indexOfFirst { it[0] == name }).performClick()
        idle()
        // The download runs on its own thread, so downloaded polls for the bytes for up to 5 s.
        assertTrue(downloaded(student, name, made.getValue(name)))
    }

    @Test
    fun upClosesTheFolderThenAsksAndLogsOut() {
        val student = student()
        todaysFiles(student)
        // The first Up only closes the folder. The second Up asks to log out, and the positive
        // answer signs the student out and starts MainActivity.
        upClosesTheFolder(student, R.id.recycler_student)
        upThenAnswer(student, AlertDialog.BUTTON_POSITIVE)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertEquals(MainActivity::class.java.name, startedActivity()!!.component!!.className)
    }
}
