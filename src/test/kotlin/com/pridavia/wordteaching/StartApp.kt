/*
 * Nothing here names an activity: the test follows whatever the manifest marks as the launcher.
 */
package com.pridavia.wordteaching

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part in starting the app (README): launches the manifest's launcher activity under
 * Robolectric and saves a picture of its first screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The launch intent's component gives the class name. That class is loaded by reflection
        // and then built with the same intent.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        // setup runs create, start, resume and visible, so the decor view is laid out at 360x640
        // dp xhdpi before it is drawn.
        val screen = Robolectric.buildActivity(type, launch).setup().get().window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode lets the Canvas draw real pixels into the ARGB_8888 bitmap.
        screen.draw(Canvas(picture))
        // The path is relative to the test run's working directory. A missing target directory
        // makes the output stream throw.
        val file = File("target/start-screen.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${type.simpleName} started; its first screen is in ${file.absolutePath}")
    }
}
