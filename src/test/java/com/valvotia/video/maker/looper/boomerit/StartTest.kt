/*
 * Launches the app through its launcher intent, draws the first screen into a PNG under target,
 * and checks that its camera button starts CameraActivity.
 */
package com.valvotia.video.maker.looper.boomerit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as the launcher does and writes a picture of the screen that opens (the README's start). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun launcherOpensTheStartScreenWhoseButtonOpensTheCamera() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The activity class is read from the manifest's launch intent, so the test follows
        // whichever activity the manifest names.
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(screen, launch).setup().get()

        // NATIVE graphics mode makes the draw produce real pixels, and the bitmap is sized to the
        // laid-out decor view.
        val window = activity.window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        // The path is relative to the directory the tests run in, and the printed absolute path
        // shows where the picture went.
        val png = File("target/start-screen.png").absoluteFile
        png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Start screen: $png")

        activity.findViewById<View>(R.id.open_camera_button).performClick()
        assertEquals(CameraActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
