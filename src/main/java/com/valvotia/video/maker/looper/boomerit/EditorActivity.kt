/*
 * Turns a recorded clip into a boomerang and hands it to the share screen. onCreate reads the clip
 * path from the intent, then runs makeBoomerang on a background thread. makeBoomerang decodes
 * every frame with JCodec, sorts the frames by timestamp and encodes them forward then backward
 * into boomerang.mp4 in the cache dir. On success the UI thread hides the progress bar, enables
 * the next button and opens ShareActivity with the result path. On any exception the error goes to
 * Crashlytics, a toast shows and the activity finishes; the next button reopens the share screen
 * on the same result file.
 */
package com.valvotia.video.maker.looper.boomerit

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.jcodec.api.FrameGrab
import org.jcodec.api.PictureWithMetadata
import org.jcodec.api.transcode.PixelStore
import org.jcodec.api.transcode.SinkImpl
import org.jcodec.api.transcode.VideoFrameWithPacket
import org.jcodec.common.Codec
import org.jcodec.common.Format
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Packet
import org.jcodec.common.model.Picture
import java.io.File
import kotlin.math.roundToLong

class EditorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        // CameraActivity hands the recorded file over as a Uri parsed from its path.
        val clip = File(intent.getParcelableExtra<Uri>("videoUri")!!.path!!)
        // The name is the same on every run, so a new boomerang overwrites the previous one.
        val result = File(cacheDir, "boomerang.mp4")
        findViewById<Button>(R.id.editor_next_button).setOnClickListener { openShare(result) }
        // Decoding and encoding run off the main thread, and every view change is posted back with
        // runOnUiThread.
        Thread {
            try {
                makeBoomerang(clip, result)
                runOnUiThread {
                    findViewById<ProgressBar>(R.id.editor_progress).visibility = View.GONE
                    findViewById<Button>(R.id.editor_next_button).isEnabled = true
                    openShare(result)
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                runOnUiThread {
                    Toast.makeText(this, getString(R.string.boomerang_error), Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }.start()
    }

    private fun openShare(result: File) {
        val intent = Intent(this, ShareActivity::class.java)
        intent.putExtra("resultVideoPath", result.absolutePath)
        startActivity(intent)
    }

    /**
     * Writes the clip's frames forward, then backward, into [result] as H.264 at the clip's frame rate.
     */
    private fun makeBoomerang(clip: File, result: File) {
        val frames = mutableListOf<PictureWithMetadata>()
        val input = NIOUtils.readableChannel(clip)
        val frameDuration: Long
        try {
            val grab = FrameGrab.createFrameGrab(input)
            while (true) {
                val frame = grab.nativeFrameWithMetadata ?: break
                // The decoder reuses its buffer, so each frame is copied.
                frames.add(
                    PictureWithMetadata.createPictureWithMetadata(
                        frame.picture.cloneCropped(), frame.timestamp, frame.duration
                    )
                )
            }
            val meta = grab.videoTrack.meta
            // This is the average frame length in 1/TIMESCALE ticks: a track reporting a total
            // duration of 0.4 over 4 frames gives 90000 × 0.4 / 4 = 9000. roundToLong throws on
            // NaN, such as zero duration over zero frames, and that ends in onCreate's catch.
            frameDuration = (TIMESCALE * meta.totalDuration / meta.totalFrames).roundToLong()
        } finally {
            NIOUtils.closeQuietly(input)
        }
        // Main and High profile clips decode in decode order, not display order.
        frames.sortBy { it.timestamp }
        // Four frames 0,1,2,3 become 0,1,2,3,3,2,1,0, so the last frame appears twice at the turn.
        val boomerang = frames.map { it.picture } + frames.reversed().map { it.picture }
        val output = NIOUtils.writableChannel(result)
        try {
            val sink = SinkImpl.createWithStream(output, Format.MOV, Codec.H264, null)
            sink.init()
            boomerang.forEachIndexed { index, picture ->
                // The encoder takes YUV420J: the decoded planes go in as they are, so the colours stay.
                val yuv = Picture.createPicture(picture.width, picture.height, picture.data, ColorSpace.YUV420J)
                // Timestamps grow by one frame length per index, so frame 3 of that example sits
                // at 27000 ticks; the frame number is the index.
                val packet = Packet.createPacket(
                    null, index * frameDuration, TIMESCALE, frameDuration, index.toLong(),
                    Packet.FrameType.UNKNOWN, null
                )
                sink.outputVideoFrame(VideoFrameWithPacket(packet, PixelStore.LoanerPicture(yuv, 1)))
            }
            sink.finish()
        } finally {
            NIOUtils.closeQuietly(output)
        }
    }

    companion object {
        private const val TIMESCALE = 90000
    }
}
