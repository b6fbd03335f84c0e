/*
 * Robolectric tests for CameraActivity covering permission handling, the recording-length menu,
 * camera flip, torch, recording progress and the hand-off to EditorActivity. A @Before step fakes
 * two cameras with shadows so CameraView can open. Helpers open a fresh activity with the camera
 * permission granted, read tints and icon resource ids, and drive a full recording by faking the
 * surface and sending a long press. Several tests open a second activity to check that a choice
 * made in the first one was stored.
 */
package com.valvotia.video.maker.looper.boomerit

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.Camera
import android.media.CamcorderProfile
import android.net.Uri
import android.os.Looper.getMainLooper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.Group
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** What the device has: a back (0) and a front (1) camera, each with a recording profile and a torch. */
    @Before
    fun giveTheDeviceItsCameras() {
        // Ids 0 and 1 double as facing values, and each camera is opened once to set its flash
        // modes.
        for (id in 0..1) {
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply { facing = id })
            ShadowCamcorderProfile.addProfile(
                id, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(30, 0, 2, 2, 1000000, 30, 320, 240, 3, 64000, 44100, 1)
            )
            shadowOf(Camera.open(id).parameters).setSupportedFlashModes("off", "torch")
        }
    }

    private fun openCamera(): ActivityController<CameraActivity> {
        // Granting before setup means the activity opens the camera instead of asking for
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        // Returns only once the CameraView reports itself opened.
        TestClips.waitFor { controller.get().findViewById<CameraView>(R.id.camera).isOpened }
        return controller
    }

    /**
     * The !! throws NullPointerException if the view has no tint list.
     */
    private fun tint(activity: CameraActivity, id: Int) =
        activity.findViewById<ImageView>(id).imageTintList!!.defaultColor

    /**
     * Gives the resource id the current drawable was inflated from, read from the Robolectric
     * shadow.
     */
    private fun icon(activity: CameraActivity, id: Int) =
        shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    /**
     * Long-presses the record button and releases it once the recording has run 700 ms. The device's
     * surface comes up first, as it would on screen. [whileRecording] runs before the release.
     */
    private fun record(activity: CameraActivity, whileRecording: () -> Unit = {}): VideoResult {
        val camera = activity.findViewById<CameraView>(R.id.camera)
        // Robolectric makes no real surface, so the SurfaceView's fake holder is given the created
        // and changed callbacks by hand.
        val holder = (shadowOf(surfaceIn(camera)) as ShadowSurfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(1, 320, 240)
        var started = false
        var result: VideoResult? = null
        // The listener is added before the touch so that neither the start nor the result is
        // missed.
        camera.addCameraListener(object : CameraListener() {
            override fun onVideoRecordingStart() {
                started = true
            }

            override fun onVideoTaken(video: VideoResult) {
                result = video
            }
        })
        val button = activity.findViewById<ImageView>(R.id.record_button)
        val down = SystemClock.uptimeMillis()
        // The same down time is used for the UP event, so both events belong to one gesture.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        TestClips.waitFor { started }
        // Advances the main looper's clock so the activity's progress ticks run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700))
        whileRecording()
        val up = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 1f, 1f, 0))
        TestClips.waitFor { result != null }
        return result!!
    }

    /**
     * Searches the view tree depth-first and returns the first SurfaceView found, or null when
     * there is none.
     */
    private fun surfaceIn(view: View): SurfaceView? = when (view) {
        is SurfaceView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { surfaceIn(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun asksForTheCameraThenSetsItUpOrCloses() {
        // Without the permission granted, setup asks for it with request code 10, and a denial
        // shows the toast and finishes the activity.
        val denied = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val request = shadowOf(denied).lastRequestedPermission
        assertEquals(10, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        denied.onRequestPermissionsResult(10, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Camera permission denied.", ShadowToast.getTextOfLatestToast())
        assertTrue(denied.isFinishing)

        // The second activity gets the grant before the result arrives, and then opens the camera
        // in video mode.
        val granted = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        granted.onRequestPermissionsResult(10, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = granted.findViewById<CameraView>(R.id.camera)
        TestClips.waitFor { camera.isOpened }
        assertEquals(Mode.VIDEO, camera.mode)
    }

    @Test
    fun lengthMenuHighlightsTheStoredOptionAndThePickIsTheRecordingLength() {
        val activity = openCamera().get()
        // Opening the menu hides the flash button; the stored two-second option is white and the
        // others are grey.
        activity.findViewById<View>(R.id.time_camera_current).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<Group>(R.id.time_camera_menu_group).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.flash_camera_button).visibility)
        val grey = app.getColor(R.color.circleProgressIncompleteEndGradient)
        assertEquals(android.graphics.Color.WHITE, tint(activity, R.id.time_camera_two_seconds))
        for (id in listOf(R.id.time_camera_one_second, R.id.time_camera_three_seconds, R.id.time_camera_four_seconds)) {
            assertEquals(grey, tint(activity, id))
        }

        // Picking four seconds closes the menu, brings back the flash and current-length views,
        // and changes the current icon.
        activity.findViewById<View>(R.id.time_camera_four_seconds).performClick()
        assertEquals(View.GONE, activity.findViewById<Group>(R.id.time_camera_menu_group).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.flash_camera_button).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.time_camera_current).visibility)
        assertEquals(R.drawable.ic_time_4seconds, icon(activity, R.id.time_camera_current))
        // A fresh activity records for at most 4000 ms, which shows the pick was stored.
        assertEquals(4000, record(openCamera().get()).maxDuration)
    }

    @Test
    fun flipTogglesTheFacingAndTheNextOpenUsesIt() {
        val activity = openCamera().get()
        val flip = activity.findViewById<View>(R.id.flip_camera_button)
        assertEquals(View.VISIBLE, flip.visibility)
        // The flip turns the opened camera to back, and a new activity opens facing back as well,
        // so the facing is stored.
        flip.performClick()
        assertEquals(Facing.BACK, activity.findViewById<CameraView>(R.id.camera).facing)
        assertEquals(Facing.BACK, openCamera().get().findViewById<CameraView>(R.id.camera).facing)
    }

    @Test
    fun torchTogglesWithItsIcon() {
        val activity = openCamera().get()
        val camera = activity.findViewById<CameraView>(R.id.camera)
        val torch = activity.findViewById<View>(R.id.flash_camera_button)
        assertEquals(View.VISIBLE, torch.visibility)
        // Each tap switches between TORCH and OFF and swaps the icon to match.
        torch.performClick()
        assertEquals(Flash.TORCH, camera.flash)
        assertEquals(R.drawable.ic_flash_on_24px, icon(activity, R.id.flash_camera_button))
        torch.performClick()
        assertEquals(Flash.OFF, camera.flash)
        assertEquals(R.drawable.ic_flash_off_24px, icon(activity, R.id.flash_camera_button))
    }

    @Test
    fun recordingShowsProgressStopsOnReleaseAndResetsOnPause() {
        val controller = openCamera()
        val activity = controller.get()
        val progress = activity.findViewById<ProgressBar>(R.id.circle_progress_bar)
        val video = record(activity) {
            // About 700 ms of the stored length, 1400 ms, in 70 ms ticks.
            assertTrue(progress.progress in 40..50)
        }
        // The clip goes to camera_vid.mp4 in the cache dir, and REASON_USER shows that the release
        // ended it, not the length limit.
        assertEquals(File(activity.cacheDir, "camera_vid.mp4"), video.file)
        assertEquals(1400, video.maxDuration)
        assertEquals(VideoResult.REASON_USER, video.terminationReason)

        // Pausing resets the progress to 0 and hides the capture overlay.
        controller.pause()
        assertEquals(0, progress.progress)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.capture_effect_overlay_layout).visibility)
    }

    @Test
    fun clipTakenOpensTheEditorWithIt() {
        val activity = openCamera().get()
        val video = record(activity)
        val editor = shadowOf(activity).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, editor.component!!.className)
        // The editor gets the clip as a Uri parsed from its absolute path, the form EditorActivity
        // reads back through path.
        assertEquals(Uri.parse(video.file.absolutePath), editor.getParcelableExtra<Uri>("videoUri"))
    }
}
