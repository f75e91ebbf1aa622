/*
 * Drives a signed-in TeacherActivity under Robolectric through its local files. The floating
 * button's dialog either records audio, where the Microphone shadow writes bytes into the output
 * file, or imports a document through the Documents provider. Each run leaves a date-prefixed file
 * in the external cache. A pull to refresh lists those files as rows that open or remove them.
 * setUp gives every player a fixed duration and clears the shared player before the activity
 * opens, so that tests begin from the same state.
 */
package com.pridavia.wordteaching

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.pridavia.wordteaching.helpers.getDate
import com.pridavia.wordteaching.helpers.getNameOrDate
import com.pridavia.wordteaching.helpers.mediaPlayer
import com.pridavia.wordteaching.helpers.nameWithoutExtension
import com.pridavia.wordteaching.helpers.pause
import com.pridavia.wordteaching.helpers.play
import com.pridavia.wordteaching.helpers.stop
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class], qualifiers = "w360dp-h800dp")
class LocalFilesTest {

    private lateinit var teacher: TeacherActivity

    @Before
    fun setUp() {
        startAfresh()
        // Every data source given to a shadow player reports a duration of 10000 ms and a
        // preparation delay of 0, so playback can start on any path and a position can pass 1000
        // ms.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(10_000, 0) }
        // mediaPlayer is a top-level value that outlives each test. It is cleared before
        // signedInTeacher opens the activity, so any player that playerHelpersPlayPauseAndStop
        // finds right after setUp was made by that activity.
        mediaPlayer = null
        teacher = signedInTeacher()
    }

    /**
     * Sorting keeps the comparisons below independent of the order in which the file system lists
     * the cache.
     */
    private fun cache(): List<String> = teacher.externalCacheDir!!.list()!!.sorted()

    // the add-files dialog of the floating button, on its tab "Add Audio file" (0) or "Browse file" (1)
    private fun addFiles(tab: Int): android.view.View {
        click(teacher.window.decorView, R.id.fab)
        // The floating button shows its dialog under the tag "dialog". Selecting a tab and then
        // idling lets that tab's page be built before its fields are looked up.
        val root = dialogView(teacher, "dialog")
        root.findViewById<TabLayout>(R.id.tabLayout_addfiles).getTabAt(tab)!!.select()
        idle()
        return root
    }

    private fun record(title: String): android.view.View {
        val root = addFiles(0)
        fill(root, R.id.title_input to title)
        // Saving only comes after record, stop and play, and recordSavesTheRecordingInTheCache
        // shows that the cache holds the file once this sequence ends.
        for (button in listOf(R.id.record_btn, R.id.stop_btn, R.id.play_btn, R.id.save_btn)) click(root, button)
        return root
    }

    private fun import(name: String, bytes: ByteArray): Pair<android.view.View, Intent?> {
        val root = addFiles(1)
        fill(root, R.id.browsed_name_edit to name)
        click(root, R.id.browser)
        // An intent is present only when the browse button started a picker. With an empty name
        // none is started, and then no result is delivered.
        val picker = startedActivity()
        if (picker != null) {
            val file = File.createTempFile("poem", ".txt").apply { writeBytes(bytes) }
            val picked = Intent().setData(Uri.parse("content://documents" + file.absolutePath))
            // The picker's answer reaches the activity as a RESULT_OK result carrying this URI, as
            // if the user had picked the file.
            shadowOf(teacher).receiveResult(picker, Activity.RESULT_OK, picked)
            idle()
        }
        return root to picker
    }

    private fun rows(): RecyclerView {
        // The list only shows the cache as it was at the last refresh, so the rows are read after
        // a pull.
        pullToRefresh(teacher.findViewById(R.id.swipe_refresh))
        return teacher.findViewById(R.id.recycler_teacher)
    }

    @Test
    fun recordSavesTheRecordingInTheCache() {
        record("lesson1")
        // Exactly one file is in the cache: today's date, the title and the .3gp extension.
        assertEquals(listOf("${getDate()}_lesson1.3gp"), cache())
        // Saving ends with an alert titled "Did you know ?" and removes the add-files dialog from
        // the fragment manager.
        assertEquals("Did you know ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNull(teacher.supportFragmentManager.findFragmentByTag("dialog"))
    }

    @Test
    fun recordNeedsATitleAndStopNeedsARecording() {
        val root = addFiles(0)
        click(root, R.id.record_btn)
        // Without a title, pressing record makes no file. Stop then has no recording to end.
        assertEquals(listOf<String>(), cache())
        click(root, R.id.stop_btn)
        assertEquals("You are not recording right now!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun importCopiesThePickedFileWithTheExtensionOfItsType() {
        // Registering Documents under the authority "documents" lets the content URI built in
        // import resolve.
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        val bytes = "Roses are red".toByteArray()
        val (_, picker) = import("poem", bytes)
        assertEquals(Intent.ACTION_GET_CONTENT, picker!!.action)
        // The extension comes from the MIME type that Documents reports, text/plain, through
        // getFileExtension.
        assertEquals(listOf("${getDate()}_poem.txt"), cache())
        assertArrayEquals(bytes, File(teacher.externalCacheDir, cache()[0]).readBytes())
    }

    @Test
    fun importNeedsAName() {
        val (root, picker) = import("", ByteArray(0))
        // An empty name stops the browse before any picker is started, and a hint asking for a
        // name is shown.
        assertNull(picker)
        assertTrue(texts(root.rootView).contains("Give it a name"))
    }

    @Test
    fun pullToRefreshListsEveryFileOfTheCache() {
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        record("lesson1")
        record("lesson2")
        import("poem", "Roses".toByteArray())
        val list = rows()
        // Two recordings and one import give three rows.
        assertEquals(3, list.adapter!!.itemCount)
        val shown = rowsOf(list)
        val path = File(teacher.externalCacheDir, "${getDate()}_poem.txt").absolutePath
        // A row's texts are the name without its date prefix, the date, the full cache path and
        // the remove button's word.
        assertTrue(shown.toString(), shown.contains(listOf("poem.txt", getDate(), path, "Remove")))
    }

    @Test
    fun tappingARowHighlightsItAndOpensTheFile() {
        Robolectric.setupContentProvider(Documents::class.java, "documents")
        import("poem", "Roses".toByteArray())
        val row = rows().getChildAt(0)
        row.performClick()
        // A tapped row's background turns to the Orchid color.
        assertEquals(teacher.resources.getColor(R.color.Orchid), (row.background as ColorDrawable).color)
        val view = startedActivity()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The viewer intent carries the cached file as a file URI and the MIME type of its
        // extension, as openFile builds it.
        assertEquals(Uri.fromFile(File(teacher.externalCacheDir, cache()[0])), view.data)
        assertEquals("text/plain", view.type)
    }

    @Test
    fun removeAsksThenDeletesTheFileAndItsRow() {
        record("lesson1")
        record("lesson2")
        var list = rows()
        // Each pass taps the first row's remove button. Answering No leaves both files and both
        // rows. Answering Yes deletes that file and its row, so one of each is left.
        for ((answer, left) in listOf(R.id.no_remove_dialog to 2, R.id.yes_remove_dialog to 1)) {
            list.getChildAt(0).findViewById<android.view.View>(R.id.swipe_btn).performClick()
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("Do you really want to remove this item ?", dialog.findViewById<TextView>(R.id.message_remove_dialog).text)
            dialog.findViewById<ImageButton>(answer).performClick()
            idle()
            assertEquals(left, cache().size)
            assertEquals(left, list.adapter!!.itemCount)
        }
        // The first row held lesson1, so only lesson2's recording remains.
        assertEquals(listOf("${getDate()}_lesson2.3gp"), cache())
    }

    @Test
    fun playerHelpersPlayPauseAndStop() {
        assertNotNull(mediaPlayer)
        val file = File(teacher.externalCacheDir, "sound.3gp").apply { writeBytes(ByteArray(8)) }
        play(file.absolutePath)
        val player: MediaPlayer = mediaPlayer!!
        assertTrue(player.isPlaying)
        // Advancing the main looper by one second moves a playing shadow player's position forward
        // by that second.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pause()
        assertFalse(player.isPlaying)
        val position = player.currentPosition
        // At least 1000 ms were played before the pause.
        assertTrue(position >= 1000)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // A paused player's position does not move while time passes.
        assertEquals(position, player.currentPosition)
        stop()
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).state)
        // Calling play after stop leaves the stopped player in state END.
        play(file.absolutePath)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        mediaPlayer = null
        // With no player at all, pause shows "Nothing is playing" on screen instead of failing.
        pause()
        idle()
        assertTrue(shownTexts(teacher).contains("Nothing is playing"))
    }

    @Test
    fun playingARecordingAgainReleasesTheLastPlayer() {
        val players = arrayListOf<ShadowMediaPlayer>()
        // Collects the shadow of every MediaPlayer made from here on, in the order they are
        // created.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        val root = addFiles(0)
        fill(root, R.id.title_input to "lesson1")
        for (button in listOf(R.id.record_btn, R.id.stop_btn, R.id.play_btn, R.id.play_btn)) click(root, button)
        // The second play put the first player in END and started a new one.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.map { it.state })
    }

    @Test
    fun fileNamesCarryDateAndNameAndTheKeyIsTheNameUpToItsFirstDot() {
        // The date is the part before the first underscore. The name keeps every later underscore
        // and dot. The key stops at the first dot, so ".v2" is cut off along with ".txt".
        assertEquals("2026-12-17", "2026-12-17_my_poem.v2.txt".getNameOrDate("date"))
        assertEquals("my_poem.v2.txt", "2026-12-17_my_poem.v2.txt".getNameOrDate("name"))
        assertEquals("2026-12-17_my_poem", "2026-12-17_my_poem.v2.txt".nameWithoutExtension())
    }
}
