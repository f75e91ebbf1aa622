/*
 * Opens MainActivity with no user signed in and an empty database, then checks its first screen.
 * One test keeps the network the shadow connectivity manager reports by default; the other clears
 * the active network before the activity opens and expects a warning.
 */
package com.pridavia.wordteaching

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = startAfresh()

    @Test
    fun startsWithMenuAndBothButtons() {
        val main = open(MainActivity::class.java)
        assertEquals("Menu", main.findViewById<Toolbar>(R.id.toolbar).title)
        for (id in listOf(R.id.techerchoice, R.id.studentchoice)) {
            assertEquals(View.VISIBLE, main.findViewById<Button>(id).visibility)
        }
        // With the default network, no text on screen asks the user to check the connection.
        assertTrue(shownTexts(main).none { it == "Check your internet connection" })
    }

    @Test
    fun offlineAsksToCheckTheConnection() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // The active network is cleared before the activity is opened, so the activity's start
        // already sees no connection.
        shadowOf(manager as ConnectivityManager).setActiveNetworkInfo(null)
        val main = open(MainActivity::class.java)
        assertTrue(shownTexts(main).contains("Check your internet connection"))
    }
}
