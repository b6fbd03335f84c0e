package com.valvotia.video.maker.looper.boomerit

import android.Manifest
import android.hardware.Camera
import android.media.CamcorderProfile
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.widget.ImageView
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamcorderProfile
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun explore() {
        ShadowLog.stream = System.out
        com.otaliastudios.cameraview.CameraLogger.setLogLevel(0)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        for (id in 0..1) {
            ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply { facing = id })
            ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(30, 0, 2, 2, 1000000, 30, 320, 240, 3, 64000, 44100, 1))
            val c = Camera.open(id)
            val p = c.parameters
            shadowOf(p).setSupportedFlashModes("off", "torch")
            println("flash " + c.parameters.supportedFlashModes)
        }
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        val activity = controller.get()
        val camera = activity.findViewById<CameraView>(R.id.camera)
        var result: VideoResult? = null
        camera.addCameraListener(object : CameraListener() { override fun onVideoTaken(r: VideoResult) { result = r } })
        waitFor { camera.isOpened }
        println("flashbtn " + activity.findViewById<ImageView>(R.id.flash_camera_button).visibility)
        val surface = findSurface(camera)!!
        val holder = (shadowOf(surface) as ShadowSurfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(1, 320, 240)
        Thread.sleep(500)
        val button = activity.findViewById<ImageView>(R.id.record_button)
        val t = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        waitFor { camera.isTakingVideo }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        println("progress " + activity.findViewById<android.widget.ProgressBar>(R.id.circle_progress_bar).progress)
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, 10f, 10f, 0))
        waitFor { result != null }
        println("result " + result!!.file + " " + result!!.maxDuration)
        println("next " + shadowOf(activity).nextStartedActivity)
    }

    private fun findSurface(v: android.view.View): SurfaceView? {
        if (v is SurfaceView) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findSurface(v.getChildAt(i))?.let { return it }
        return null
    }
}
