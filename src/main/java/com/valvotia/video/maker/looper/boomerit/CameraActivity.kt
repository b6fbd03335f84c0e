/*
 * Records short fixed-length clips from the device camera and hands each finished file to
 * EditorActivity. onCreate builds the time menu and the record button's touch handling. It then
 * calls setupCamera directly, or only after the camera permission is granted. setupCamera
 * registers a CameraView listener that wires the flip and flash buttons once the camera opens. A
 * press on the record button starts takeVideo with a length taken from the stored time option, and
 * two runnables posted on the progress bar fill the ring and blink the overlay until the camera
 * closes. The time option and the camera facing persist in this activity's private preferences.
 */
package com.valvotia.video.maker.looper.boomerit

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraOptions
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Audio
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Mode
import java.io.File

@SuppressLint("RestrictedApi")
class CameraActivity : AppCompatActivity() {
    /**
     * Counts the 70 ms progress ticks of the current recording; it is reset to zero only in
     * onPause.
     */
    private var tickCount: Int = 0
    /**
     * Set by GestureListener.onLongPress and cleared on a confirmed single tap; the record
     * button's ACTION_UP handler stops the recording early only while this is true.
     */
    private var longPressing: Boolean = false
    /**
     * Assigned in onCreate before the record button's touch listener is installed, so that
     * listener can always use it.
     */
    private lateinit var gestureDetector: GestureDetector
    /**
     * Keys are the stored time options 1 to 4; getValue throws for any other key, so every option
     * written to preferences must stay in this range.
     */
    private val timeIcons: MutableMap<Int, Int> = mutableMapOf(
        1 to R.drawable.ic_time_1second,
        2 to R.drawable.ic_time_2seconds,
        3 to R.drawable.ic_time_3seconds,
        4 to R.drawable.ic_time_4seconds
    )

    /**
     * Returns false as soon as any entry of PERMISSIONS is not granted, and true when all are
     * granted.
     */
    private fun hasCameraPermission(): Boolean {
        for (permission in PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(
                    baseContext, permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    /**
     * Maps the stored time option to a recording length in milliseconds, defaulting to option 2.
     * Any unknown stored value also gives 1400, so an option of 2 and an unknown one record for
     * the same length.
     */
    private fun computeRecordDuration(): Int {
        return when (getPreferences(MODE_PRIVATE).getInt(DEFAULT_CAMERA_TIME_NAME, 2)) {
            1 -> 1000
            2 -> 1400
            3 -> 2400
            4 -> 4000
            else -> 1400
        }
    }

    /**
     * Closes the time menu, shows the chosen option's icon as the current one and persists the
     * choice, which computeRecordDuration and the next onCreate then read.
     */
    private fun showTimeOption(option: Int) {
        findViewById<ImageView>(R.id.time_camera_one_second).visibility = View.GONE
        findViewById<ImageView>(R.id.time_camera_two_seconds).visibility = View.GONE
        findViewById<ImageView>(R.id.time_camera_three_seconds).visibility = View.GONE
        findViewById<ImageView>(R.id.time_camera_four_seconds).visibility = View.GONE
        // The group would show its options again at the next layout, and the menu hid the flash button.
        findViewById<Group>(R.id.time_camera_menu_group).visibility = View.GONE
        // The flash button comes back only when the open camera offers TORCH, matching the
        // visibility rule in onCameraOpened.
        if (findViewById<CameraView>(R.id.camera).cameraOptions?.supportedFlash?.contains(Flash.TORCH) == true) {
            findViewById<ImageView>(R.id.flash_camera_button).visibility = View.VISIBLE
        }
        findViewById<ImageView>(R.id.time_camera_current).setImageResource(timeIcons.getValue(option))
        findViewById<ImageView>(R.id.time_camera_current).visibility = View.VISIBLE
        val sharedPref = getPreferences(MODE_PRIVATE)
        with(sharedPref.edit()) {
            putInt(DEFAULT_CAMERA_TIME_NAME, option)
            apply()
        }
    }

    /**
     * Reposts itself every 70 ms and sets the ring to the share of the recording length elapsed so
     * far, using 100 * tickCount * 70 / duration.
     */
    private inner class ProgressTask : Runnable {
        override fun run() {
            tickCount++
            val progressBar: ProgressBar = findViewById(R.id.circle_progress_bar)
            // Worked example: with a duration of 1400 and tickCount 5, this gives 1400 / 350 =
            // 4.0, and the next line sets progress to 100 / 4 = 25.
            val ticksToTotal = computeRecordDuration() / (tickCount * 70).toFloat()
            progressBar.progress = (100 / ticksToTotal).toInt()
            // Posted through the progress bar so that onCameraClosed can cancel it with
            // removeCallbacks on the same view.
            findViewById<ProgressBar>(R.id.circle_progress_bar).postDelayed(this, 70)
        }
    }

    private val progressTask = ProgressTask()

    /**
     * Flips the capture overlay between visible and gone every 35 ms, which gives the recording
     * flash effect; it is cancelled in onCameraClosed.
     */
    private inner class OverlayBlinkTask : Runnable {
        override fun run() {
            if (findViewById<FrameLayout>(R.id.capture_effect_overlay_layout).visibility == View.VISIBLE) {
                findViewById<FrameLayout>(R.id.capture_effect_overlay_layout).visibility = View.GONE
            } else {
                findViewById<FrameLayout>(R.id.capture_effect_overlay_layout).visibility =
                    View.VISIBLE
            }
            findViewById<ProgressBar>(R.id.circle_progress_bar).postDelayed(this, 35)
        }
    }

    private val overlayBlinkTask = OverlayBlinkTask()

    /**
     * Hides the status bar in sticky immersive mode, so the bars reappear only briefly after a
     * swipe from the edge.
     */
    private fun hideSystemUi() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                )

    }

    /**
     * Configures the CameraView for silent video and restores the saved facing, defaulting to
     * FRONT. Facing.valueOf throws if the stored string is not a Facing constant name.
     */
    private fun setupCamera() {
        findViewById<CameraView>(R.id.camera).setAudio(Audio.OFF)
        findViewById<CameraView>(R.id.camera).facing = Facing.valueOf(
            getPreferences(MODE_PRIVATE).getString(
                DEFAULT_CAMERA_FACING_KEY_NAME,
                Facing.FRONT.name
            )!!
        )
        findViewById<CameraView>(R.id.camera).mode = Mode.VIDEO
        // The listener is added before setLifecycleOwner at the end of this method, so it is
        // already registered when the camera opens.
        findViewById<CameraView>(R.id.camera).addCameraListener(object : CameraListener() {
            override fun onCameraOpened(options: CameraOptions) {
                super.onCameraOpened(options)
                findViewById<Group>(R.id.time_camera_menu_group).visibility = View.GONE
                findViewById<ImageView>(R.id.time_camera_current).visibility = View.VISIBLE
                // The flip button is offered only when exactly two facings are supported;
                // otherwise it stays INVISIBLE, which keeps its layout space.
                if (options.supportedFacing.size == 2) {
                    findViewById<ImageView>(R.id.flip_camera_button).visibility = View.VISIBLE
                    val rotationAnim = AnimationUtils.loadAnimation(
                        this@CameraActivity, R.anim.rotate_anim
                    )
                    findViewById<ImageView>(R.id.flip_camera_button).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(view: View) {
                            view.startAnimation(rotationAnim)
                            // The new facing is saved after the toggle, so setupCamera restores it
                            // on the next launch.
                            findViewById<CameraView>(R.id.camera).toggleFacing()

                            val sharedPref = getPreferences(MODE_PRIVATE)
                            with(sharedPref.edit()) {
                                putString(
                                    DEFAULT_CAMERA_FACING_KEY_NAME,
                                    findViewById<CameraView>(R.id.camera).facing.toString()
                                )
                                apply()
                            }
                        }
                    })
                } else {
                    findViewById<ImageView>(R.id.flip_camera_button).visibility = View.INVISIBLE
                }
                if (options.supportedFlash.contains(Flash.TORCH)) {
                    findViewById<ImageView>(R.id.flash_camera_button).visibility = View.VISIBLE
                    // Toggles only between OFF and TORCH and swaps the icon to match; any other
                    // flash value leaves both the flash and the icon unchanged.
                    findViewById<ImageView>(R.id.flash_camera_button).setOnClickListener {
                        if (findViewById<CameraView>(R.id.camera).flash == Flash.OFF) {
                            findViewById<CameraView>(R.id.camera).flash = Flash.TORCH
                            findViewById<ImageView>(R.id.flash_camera_button).setImageResource(R.drawable.ic_flash_on_24px)
                        } else if (findViewById<CameraView>(R.id.camera).flash == Flash.TORCH) {
                            findViewById<CameraView>(R.id.camera).flash = Flash.OFF
                            findViewById<ImageView>(R.id.flash_camera_button).setImageResource(R.drawable.ic_flash_off_24px)
                        }

                    }
                } else {
                    findViewById<ImageView>(R.id.flash_camera_button).visibility = View.INVISIBLE
                }
            }

            // Resets zoom and cancels both self-reposting runnables, which otherwise keep running
            // after the recording ends.
            override fun onCameraClosed() {
                super.onCameraClosed()
                findViewById<CameraView>(R.id.camera).zoom = 0F
                findViewById<ProgressBar>(R.id.circle_progress_bar).removeCallbacks(progressTask)
                findViewById<ProgressBar>(R.id.circle_progress_bar).removeCallbacks(
                    overlayBlinkTask
                )
            }

            override fun onVideoRecordingStart() {
                super.onVideoRecordingStart()
                // Both runnables start only once the recording has really begun, not when the
                // button is pressed.
                findViewById<ProgressBar>(R.id.circle_progress_bar).postDelayed(progressTask, 70)
                findViewById<ProgressBar>(R.id.circle_progress_bar).postDelayed(
                    overlayBlinkTask,
                    25
                )
            }

            // Logs the video source to analytics, then opens the editor with the cache file's
            // absolute path parsed as a Uri under the "videoUri" extra.
            override fun onVideoTaken(result: VideoResult) {
                FirebaseAnalytics.getInstance(this@CameraActivity)
                    .logEvent("edit_video_source", Bundle().apply {
                        putString("origin", "camera")
                    })
                val intent = Intent(this@CameraActivity, EditorActivity::class.java)
                intent.putExtra("videoUri", Uri.parse(result.file.absolutePath))
                startActivity(intent)
            }
        })
        // Binding the view to this activity's lifecycle lets CameraView open and close the camera
        // as the activity resumes and pauses.
        findViewById<CameraView>(R.id.camera).setLifecycleOwner(this)
    }

    /**
     * Each recording writes to the same cache file, which is replaced on the next capture. The
     * second argument caps the recording at the selected length in milliseconds.
     */
    private fun startCapture() {
        findViewById<CameraView>(R.id.camera).takeVideo(
            File(
                cacheDir,
                "camera_vid.mp4"
            ), computeRecordDuration()
        )
    }

    /**
     * Used only to end a long-press recording early; a tap leaves the recording to the duration
     * cap in startCapture.
     */
    private fun stopCapture() {
        findViewById<CameraView>(R.id.camera).stopVideo()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boomerang_camera)
        gestureDetector = GestureDetector(this, GestureListener())
        // When the permission is missing, setupCamera runs later from onRequestPermissionsResult
        // with request code 10.
        if (hasCameraPermission()) {
            setupCamera()
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 10)
        }
        val option = getPreferences(MODE_PRIVATE).getInt(DEFAULT_CAMERA_TIME_NAME, 2)
        findViewById<ImageView>(R.id.time_camera_current).setImageResource(timeIcons.getValue(option))
        // Opens the time menu. It hides the current icon and the flash button so the options have
        // room, tints every option grey and then tints the stored one white.
        findViewById<ImageView>(R.id.time_camera_current).setOnClickListener {
            val option = getPreferences(MODE_PRIVATE).getInt(DEFAULT_CAMERA_TIME_NAME, 2)
            findViewById<ImageView>(R.id.time_camera_current).visibility = View.GONE
            findViewById<ImageView>(R.id.flash_camera_button).visibility = View.GONE
            findViewById<Group>(R.id.time_camera_menu_group).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.time_camera_one_second).imageTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this@CameraActivity, R.color.circleProgressIncompleteEndGradient
                    )
                )
            findViewById<ImageView>(R.id.time_camera_two_seconds).imageTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this@CameraActivity, R.color.circleProgressIncompleteEndGradient
                    )
                )
            findViewById<ImageView>(R.id.time_camera_three_seconds).imageTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this@CameraActivity, R.color.circleProgressIncompleteEndGradient
                    )
                )
            findViewById<ImageView>(R.id.time_camera_four_seconds).imageTintList =
                ColorStateList.valueOf(
                    ContextCompat.getColor(
                        this@CameraActivity, R.color.circleProgressIncompleteEndGradient
                    )
                )
            when (option) {
                1 -> findViewById<ImageView>(R.id.time_camera_one_second).imageTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            this@CameraActivity, android.R.color.white
                        )
                    )
                2 -> findViewById<ImageView>(R.id.time_camera_two_seconds).imageTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            this@CameraActivity, android.R.color.white
                        )
                    )
                3 -> findViewById<ImageView>(R.id.time_camera_three_seconds).imageTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            this@CameraActivity, android.R.color.white
                        )
                    )
                4 -> findViewById<ImageView>(R.id.time_camera_four_seconds).imageTintList =
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            this@CameraActivity, android.R.color.white
                        )
                    )
            }
        }
        findViewById<ImageView>(R.id.time_camera_one_second).setOnClickListener {
            showTimeOption(1)
        }
        findViewById<ImageView>(R.id.time_camera_two_seconds).setOnClickListener {
            showTimeOption(2)
        }
        findViewById<ImageView>(R.id.time_camera_three_seconds).setOnClickListener {
            showTimeOption(3)
        }
        findViewById<ImageView>(R.id.time_camera_four_seconds).setOnClickListener {
            showTimeOption(4)
        }
        // Each event is first forwarded to the CameraView. Events are swallowed while the camera
        // is closed, so no recording can start. ACTION_DOWN reaches onDown through the detector,
        // which starts the capture.
        findViewById<ImageView>(R.id.record_button).setOnTouchListener { view, motionEvent ->
            findViewById<CameraView>(R.id.camera).onTouchEvent(motionEvent)
            if (!findViewById<CameraView>(R.id.camera).isOpened) {
                return@setOnTouchListener true
            }
            if (gestureDetector.onTouchEvent(motionEvent)) {
                return@setOnTouchListener true
            }
            // An UP that the detector did not consume ends the recording only after a long press;
            // after a short tap the recording runs until its duration limit.
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                if (longPressing) {
                    stopCapture()
                    longPressing = false
                }
                return@setOnTouchListener true
            }
            return@setOnTouchListener false
        }
    }

    /**
     * Clears the progress state so the ring and overlay do not show a stale recording when the
     * activity returns.
     */
    override fun onPause() {
        super.onPause()
        tickCount = 0
        findViewById<ProgressBar>(R.id.circle_progress_bar).progress = 0
        findViewById<FrameLayout>(R.id.capture_effect_overlay_layout).visibility = View.GONE
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        when (requestCode) {
            10 -> {
                // Checks the permission again instead of reading grantResults; if it is refused,
                // the activity shows a toast and closes, because it has no use without the camera.
                if (hasCameraPermission()) {
                    setupCamera()
                } else {
                    Toast.makeText(this, "Camera permission denied.", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // When the window gains focus, hide the system UI.
        if (hasFocus) {
            hideSystemUi()
        }
    }

    /**
     * Supplies the press semantics for the record button: touch down starts recording, and the
     * long press or single-tap callbacks decide whether releasing the button stops it early.
     */
    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        // Starts recording on touch down; returning true lets the detector receive the following events
        override fun onDown(event: MotionEvent): Boolean {
            // The check stops a second takeVideo call while a recording is already running.
            if (!findViewById<CameraView>(R.id.camera).isTakingVideo) {
                startCapture()
            }
            return true
        }

        /**
         * A confirmed single tap means the press was short, so the recording is left to run until
         * its duration limit.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            longPressing = false
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            longPressing = true
        }
    }

    companion object {
        /**
         * Preference key for the time option, an Int from 1 to 4, stored in this activity's
         * private preferences.
         */
        private const val DEFAULT_CAMERA_TIME_NAME = "time_camera_boomerang"
        private const val DEFAULT_CAMERA_FACING_KEY_NAME = "DEFAULT_CAMERA_FACING_KEY_NAME"

        /**
         * Permissions checked by hasCameraPermission and requested in onCreate; only the camera is
         * needed because audio is turned off.
         */
        private val PERMISSIONS = arrayOf(
            Manifest.permission.CAMERA
        )
    }
}
