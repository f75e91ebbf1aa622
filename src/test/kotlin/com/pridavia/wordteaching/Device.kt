package com.pridavia.wordteaching

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.media.MediaRecorder
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertTrue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

// The device's parts that Robolectric leaves out, and the gestures the tests make.

// the microphone: like a device's recorder, a started recording writes sound into its output file
@Implements(MediaRecorder::class)
class Microphone : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        File(outputPath).writeBytes(ByteArray(256) { it.toByte() })
    }
}

// the documents the system picker offers: content://documents/<path of a text file>
class Documents : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "text/plain"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

// the root view of the dialog fragment shown under this tag
fun dialogView(activity: FragmentActivity, tag: String): View =
    (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).view!!

// a finger pulls the list down and lets go; the spinner then starts the refresh when its animation
// ends, which needs drawn frames that Robolectric does not make, so its listener is called here
fun pullToRefresh(view: SwipeRefreshLayout) {
    val x = view.width / 2f
    val start = SystemClock.uptimeMillis()
    for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 5f, MotionEvent.ACTION_MOVE to 30f,
            MotionEvent.ACTION_MOVE to view.height * 0.9f, MotionEvent.ACTION_UP to view.height * 0.9f)) {
        view.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, x, y, 0))
    }
    assertTrue(view.isRefreshing)
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(view) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    idle()
}
