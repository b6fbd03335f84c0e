/*
 * Runs EditorActivity on a generated clip and checks that the share screen opens on a boomerang
 * with the expected frame order and frame rate.
 */
package com.valvotia.video.maker.looper.boomerit

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {
    @Test
    fun makesTheBoomerangAndOpensTheShareScreen() {
        val app = RuntimeEnvironment.getApplication()
        val clip = TestClips.makeClip(File(app.cacheDir, "camera_vid.mp4"))
        // As CameraActivity starts it.
        val intent = Intent(app, EditorActivity::class.java)
            .putExtra("videoUri", Uri.parse(clip.absolutePath))
        val editor = Robolectric.buildActivity(EditorActivity::class.java, intent).setup().get()

        var share: Intent? = null
        // The encoding runs on a background thread, so the test polls until ShareActivity is
        // started.
        TestClips.waitFor {
            share = shadowOf(editor).nextStartedActivity
            share != null
        }
        assertEquals(ShareActivity::class.java.name, share!!.component!!.className)
        val result = File(share!!.getStringExtra("resultVideoPath")!!)
        // The four source frames play forward then back, with the last one repeated at the turn.
        assertEquals(listOf(0, 1, 2, 3, 3, 2, 1, 0), TestClips.colourIndices(result, clip))
        // The output keeps 10 frames per second, within 0.01.
        assertEquals(10.0, TestClips.frameRate(result), 0.01)
    }
}
