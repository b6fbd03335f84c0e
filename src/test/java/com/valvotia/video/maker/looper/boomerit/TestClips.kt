package com.valvotia.video.maker.looper.boomerit

import android.os.Looper
import org.jcodec.api.FrameGrab
import org.jcodec.api.SequenceEncoder
import org.jcodec.common.io.NIOUtils
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.jcodec.common.model.Rational
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Short H.264 clips of solid colours, made and read with JCodec, and a wait on the main looper. */
object TestClips {
    /** Red, green, blue and yellow. */
    private val COLOURS = listOf(0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00)

    fun makeClip(file: File, fps: Int = 10): File {
        val channel = NIOUtils.writableChannel(file)
        try {
            val encoder = SequenceEncoder.createWithFps(channel, Rational.R(fps, 1))
            for (colour in COLOURS) {
                val picture = Picture.create(64, 64, ColorSpace.RGB)
                val rgb = picture.getPlaneData(0)
                for (i in rgb.indices step 3) {
                    for (c in 0..2) rgb[i + c] = ((colour shr (16 - 8 * c) and 255) - 128).toByte()
                }
                encoder.encodeNativeFrame(picture)
            }
            encoder.finish()
        } finally {
            NIOUtils.closeQuietly(channel)
        }
        return file
    }

    /** For each frame of [video], the index of the clip colour that it shows. */
    fun colourIndices(video: File, clip: File): List<Int> {
        val reference = meanPlanes(clip)
        return meanPlanes(video).map { frame ->
            reference.indices.minByOrNull { i -> reference[i].zip(frame).sumOf { (a, b) -> Math.abs(a - b) } }!!
        }
    }

    /** The frame rate that the video's track gives. */
    fun frameRate(video: File): Double {
        val channel = NIOUtils.readableChannel(video)
        try {
            val meta = FrameGrab.createFrameGrab(channel).videoTrack.meta
            return meta.totalFrames / meta.totalDuration
        } finally {
            NIOUtils.closeQuietly(channel)
        }
    }

    private fun meanPlanes(video: File): List<List<Double>> {
        val channel = NIOUtils.readableChannel(video)
        try {
            val grab = FrameGrab.createFrameGrab(channel)
            return generateSequence { grab.nativeFrame }
                .map { picture -> (0..2).map { plane -> picture.getPlaneData(plane).average() } }
                .toList()
        } finally {
            NIOUtils.closeQuietly(channel)
        }
    }

    /** Runs the main looper until [condition] holds, while other threads work. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
