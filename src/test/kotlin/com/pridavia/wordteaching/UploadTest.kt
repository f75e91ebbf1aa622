/*
 * Robolectric tests of the teacher screen's upload flow and its "Files Uploaded" tab, run against
 * in-memory Firebase stubs. Each test gets a teacher activity and drives it through views, menu
 * clicks and dialogs. It then calls idle() so the callbacks the stubs post to the main looper run
 * before it asserts. The tests check stored bytes, links written under Students/class42/list, the
 * emptied cache, the offline and failed-link cases, the per-date folder list, download, removal
 * after confirmation, activity recreation and the link-parsing helpers.
 */
package com.pridavia.wordteaching

import android.app.ProgressDialog
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.pridavia.wordteaching.helpers.getDate
import com.pridavia.wordteaching.helpers.getDatesFromLink
import com.pridavia.wordteaching.helpers.getNameAndDateFromLink
import com.pridavia.wordteaching.helpers.storagePath
import com.pridavia.wordteaching.models.FileToShare
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The qualifiers fix the screen at 360 by 800 dp, so views are measured at the same size on every
 * run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class UploadTest {

    /**
     * The stubs keep their accounts, database tree and storage folder for the whole process, so
     * each test must begin from a reset state.
     */
    @Before
    fun setUp() = startAfresh()

    // the tab "Files Uploaded" with its date folders
    private fun folders(teacher: TeacherActivity): RecyclerView {
        // Tab index 1 is taken as the uploaded tab. Letting the looper idle after selecting it
        // lets the tab's list fill before the RecyclerView is returned.
        teacher.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        idle()
        return teacher.findViewById(R.id.recycler_uploaded)
    }

    // the files of today's folder, opened from that tab
    private fun todaysFiles(teacher: TeacherActivity): RecyclerView = openFolder(teacher, folders(teacher), getDate())

    /**
     * The expected storage path takes the part of the name before "_" as the date folder. For
     * example, a name like "2020-01-01_old.txt" maps to key "2020-01-01_old" and path
     * "class42/2020-01-01/2020-01-01_old.txt".
     */
    @Test
    fun uploadStoresEveryFileWritesItsLinkAndEmptiesTheCache() {
        val teacher = uploadingTeacher()
        assertTrue(ShadowDialog.getShownDialogs().any { it is ProgressDialog })
        val links = read("Students/class42/list") as Map<*, *>
        assertEquals(made.keys.map { it.substringBefore(".") }.toSet(), links.keys)
        for ((name, bytes) in made) {
            val file = stored("class42/${name.substringBefore("_")}/$name")!!
            assertArrayEquals(bytes, file.readBytes())
            assertEquals(file, File(android.net.Uri.parse(links[name.substringBefore(".")] as String).path!!))
        }
        assertEquals(listOf<String>(), teacher.externalCacheDir!!.list()!!.toList())
    }

    // today's poem written to the cache, listed and uploaded from the toolbar; what that posts has not run yet
    private fun uploadPoem(teacher: TeacherActivity) {
        File(teacher.externalCacheDir, "${getDate()}_poem.txt").writeText("Roses")
        pullToRefresh(teacher.findViewById(R.id.swipe_refresh))
        shadowOf(teacher).clickMenuItem(R.id.menu_upload)
    }

    /**
     * The stub calls a lasting listener once at once with the current list, then once after each
     * write on a related path. A count of 2 therefore means the upload wrote all its links in a
     * single write.
     */
    @Test
    fun aSecondUploadWritesItsLinksOnce() {
        val teacher = uploadingTeacher()
        var calls = 0
        FirebaseDatabase.getInstance().getReference("Students/class42/list").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { calls++ }
            override fun onCancelled(error: DatabaseError) {}
        })
        uploadPoem(teacher)
        idle()
        assertEquals("the list as it was, then one write", 2, calls)
    }

    /**
     * emptyStorage comes before idle, so whatever the upload posts runs only after the stored file
     * is gone. The stub's downloadUrl then fails with "No file is stored at <path>", the text the
     * test looks for.
     */
    @Test
    fun aLinkThatCannotBeFetchedIsReportedAndNotWritten() {
        val teacher = signedInTeacher()
        uploadPoem(teacher)
        emptyStorage()
        idle()
        assertNull(read("Students/class42/list"))
        assertTrue(shownTexts(teacher).any { it.contains("No file is stored") })
    }

    @Test
    fun uploadAndFoldersWorkAfterTheActivityIsRecreated() {
        register(open(MainActivity::class.java), newEmail(), "secret1", "class42")
        // recreate() destroys and rebuilds the activity as a configuration change would. The
        // upload and folder list must then still work on the new instance.
        val teacher = Robolectric.buildActivity(TeacherActivity::class.java, startedActivity()).setup().recreate().get()
        idle()
        uploadPoem(teacher)
        idle()
        assertEquals(setOf("${getDate()}_poem"), (read("Students/class42/list") as Map<*, *>).keys)
        assertEquals(listOf(listOf(getDate())), rowsOf(folders(teacher)))
    }

    @Test
    fun offlineUploadSendsNothing() {
        val teacher = signedInTeacher()
        val manager = teacher.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info, the app sees no connection and must neither write a link
        // nor store the file.
        shadowOf(manager).setActiveNetworkInfo(null)
        uploadPoem(teacher)
        idle()
        assertTrue(shownTexts(teacher).contains("Check your connection"))
        assertNull(read("Students/class42/list"))
        assertNull(stored("class42/${getDate()}/${getDate()}_poem.txt"))
    }

    @Test
    fun filesUploadedListsEachDateFolderOnce() {
        val teacher = uploadingTeacher()
        // The folders are sorted before comparing because the adapter's order is not fixed. Each
        // date must appear exactly once even though today's folder holds several files.
        assertEquals(listOf(listOf("2020-01-01"), listOf(getDate())), rowsOf(folders(teacher)).sortedBy { it[0] })
    }

    @Test
    fun aFolderShowsItsOwnFilesAboveTheList() {
        val teacher = uploadingTeacher()
        val files = todaysFiles(teacher)
        assertTrue(files.isShown)
        assertEquals(todaysRows(), rowsOf(files).toSet())
    }

    @Test
    fun tappingAFileDownloadsItsBytes() {
        val teacher = uploadingTeacher()
        val files = todaysFiles(teacher)
        // The row's index is used as a child index for getChildAt. This holds only while the list
        // shows every row from the first.
        val row = rowsOf(files).indexOfFirst { it[0].endsWith("poem.txt") }
        files.getChildAt(row).performClick()
        idle()
        assertTrue(downloaded(teacher, "${getDate()}_poem.txt", made.getValue("${getDate()}_poem.txt")))
    }

    @Test
    fun removeAsksThenDeletesTheEntryAndTheStoredFile() {
        val teacher = uploadingTeacher()
        val files = todaysFiles(teacher)
        val name = "${getDate()}_lesson1.3gp"
        // The row's swipe button opens the confirmation dialog. Nothing is removed until its yes
        // button is clicked.
        files.getChildAt(rowsOf(files).indexOfFirst { it[0] == name }).findViewById<View>(R.id.swipe_btn).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Do you really want to remove this item from other users content ?",
            dialog.findViewById<TextView>(R.id.message_remove_dialog).text)
        dialog.findViewById<ImageButton>(R.id.yes_remove_dialog).performClick()
        idle()
        assertEquals(setOf("${getDate()}_poem", "2020-01-01_old"), (read("Students/class42/list") as Map<*, *>).keys)
        assertNull(stored("class42/${getDate()}/$name"))
        assertTrue(shownTexts(teacher).map { it.trim() }.contains("File deleted successfully !"))
        // The open folder's list must drop the removed row at once, leaving only the poem.
        assertEquals(listOf("${getDate()}_poem.txt"), rowsOf(files).map { it[0] })
    }

    @Test
    fun upWithAFolderOpenClosesTheFolder() {
        val teacher = uploadingTeacher()
        todaysFiles(teacher)
        upClosesTheFolder(teacher, R.id.recycler_uploaded)
        // Closing the folder with up must not sign the teacher out.
        assertTrue(FirebaseAuth.getInstance().currentUser != null)
    }

    @Test
    fun linksGiveNameAndDateFolderAndPathsFollowTheNamesDate() {
        // The %2F escapes stand for slashes. The name is the last path segment and the date folder
        // the segment before it.
        val link = "https://storage.example/o/class42%2F2020-01-01%2F2020-01-01_old.txt?alt=media&token=1"
        assertEquals(listOf("2020-01-01_old.txt", "2020-01-01"), getNameAndDateFromLink(link))
        assertEquals("2020-01-01", link.getDatesFromLink())
        // storagePath joins the date prefix of the file name to the name, ignoring the local path
        // given.
        assertEquals("2020-01-01/2020-01-01_old.txt", storagePath(FileToShare("2020-01-01_old.txt", "/cache/2020-01-01_old.txt")))
    }
}
