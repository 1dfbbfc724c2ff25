/*
 * Mirrors the default display into a virtual display that feeds an ImageReader, keeps only the
 * newest image, and hands it to the frame sink as a scaled JPEG no more often than the throttle
 * admits. Image arrivals, display changes, projection stops and encode runs are all delivered on
 * one handler thread, so they never run alongside each other. start must succeed before frames
 * flow, and stop may be called any number of times. A display change rebuilds the reader at the
 * new size but keeps the same virtual display.
 */
package com.mireto.companion.voice.live

import android.app.KeyguardManager
import android.content.Context
import android.graphics.Bitmap
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.Display
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import kotlin.math.roundToInt

/**
 * Screen-share capture: mirrors the default display into a virtual display and hands throttled
 * JPEG frames to [frames]. [start] returns false when the projection cannot be turned into a source.
 */
internal class ScreenCapture(
    private val context: Context,
    private val projection: MediaProjection,
    private val frames: LatestFrame,
    private val token: Int,
    private val ended: (secure: Boolean) -> Unit,
) {
    /**
     * One background looper serialises the image listener, the display listener, the projection
     * callback and every encode run.
     */
    private val thread = HandlerThread("screen-share").apply { start() }
    private val handler = Handler(thread.looper)
    private val displays = context.getSystemService(DisplayManager::class.java)!!
    private val throttle = ScreenFrameThrottle()
    private var reader: ImageReader? = null
    private var display: VirtualDisplay? = null
    private var size = Size(0, 0)
    private var pixels: ByteBuffer? = null
    private var frame: Bitmap? = null
    /**
     * Newest image not yet encoded; a newer arrival closes and replaces it, so at most one frame
     * waits and the reader's queue of 3 does not fill up.
     */
    private var pending: Image? = null
    /**
     * True while an encode run is posted, so a burst of images posts only one run.
     */
    private var scheduled = false
    private var stopped = false

    private val callback =
        object : MediaProjection.Callback() {
            // Reports secure as true when the stop came while the keyguard was locked or the
            // screen was not interactive.
            override fun onStop() =
                ended(
                    context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked == true ||
                        context.getSystemService(PowerManager::class.java)?.isInteractive == false,
                )
        }

    private val rotated =
        object : DisplayManager.DisplayListener {
            override fun onDisplayChanged(id: Int) {
                if (id == Display.DEFAULT_DISPLAY) resize()
            }

            override fun onDisplayAdded(id: Int) = Unit

            override fun onDisplayRemoved(id: Int) = Unit
        }

    fun start(): Boolean =
        try {
            projection.registerCallback(callback, handler)
            val (width, height, dpi) = measure()
            val surface = reader(width, height).also { reader = it }
            size = Size(width, height)
            display =
                projection.createVirtualDisplay(
                    "Mireto screen share",
                    width,
                    height,
                    dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    surface.surface,
                    null,
                    handler,
                )
            displays.registerDisplayListener(rotated, handler)
            true
        } catch (error: Exception) {
            runCatching { Log.w("live-voice", "screen share did not start: ${error.javaClass.simpleName}") }
            // A failure partway through setup still runs stop, which undoes the registrations and
            // releases whatever was already created.
            stop()
            false
        }

    fun stop() {
        if (stopped) return
        stopped = true
        runCatching { displays.unregisterDisplayListener(rotated) }
        runCatching { projection.unregisterCallback(callback) }
        // A delayed encode is dropped. The teardown is posted on the same looper, so it runs after
        // any encode already in progress, and quitSafely still lets it run.
        handler.removeCallbacks(encode)
        handler.post {
            pending?.close()
            pending = null
            display?.release()
            display = null
            reader?.close()
            reader = null
        }
        thread.quitSafely()
        runCatching { projection.stop() }
    }

    private fun measure(): Triple<Int, Int, Int> {
        val metrics = DisplayMetrics()
        displays.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
        // For example, a 1080x2400 display at 420 dpi gets scale 1280/2400 ≈ 0.533, which gives
        // 576x1280 at 224 dpi.
        val scale = ScreenFrameEncoder.scale(metrics.widthPixels, metrics.heightPixels)
        return Triple(
            (metrics.widthPixels * scale).roundToInt().coerceAtLeast(1),
            (metrics.heightPixels * scale).roundToInt().coerceAtLeast(1),
            (metrics.densityDpi * scale).roundToInt().coerceAtLeast(1),
        )
    }

    private fun reader(width: Int, height: Int): ImageReader =
        ImageReader.newInstance(width, height, android.graphics.PixelFormat.RGBA_8888, 3).apply {
            setOnImageAvailableListener({ source ->
                val image = runCatching { source.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
                // A late image from a reader that a resize replaced must not overwrite the new
                // reader's pending frame.
                if (source !== reader) {
                    image.close()
                    return@setOnImageAvailableListener
                }
                pending?.close()
                pending = image
                schedule()
            }, handler)
        }

    /**
     * The display changed: rebuild the capture stream at the new size on the surviving projection.
     * Geometry is measured up front so a failed measurement cancels the resize instead of
     * stranding the old stream — whose late images the identity check in [reader] then discards.
     */
    private fun resize() {
        val virtual = display ?: return
        val measured = runCatching { measure() }.getOrNull() ?: return
        val (width, height, dpi) = measured
        // Same scaled size, such as a change to a display other than the default: nothing is
        // rebuilt.
        if (Size(width, height) == size) return
        val old = reader
        val replacement = reader(width, height)
        reader = replacement
        size = Size(width, height)
        // The pending image has the old size and belongs to the old reader, so it is closed before
        // that reader is.
        pending?.close()
        pending = null
        runCatching {
            virtual.resize(width, height, dpi)
            virtual.surface = replacement.surface
        }
        // The old reader is closed only after the virtual display has been pointed at the
        // replacement surface.
        old?.close()
    }

    private fun schedule() {
        if (scheduled) return
        scheduled = true
        // wait is in seconds and is 0 before the first admitted frame. If the last frame was at
        // 10.0 and it is now 10.4, the delay is 0.6 s, or 600 ms.
        handler.postDelayed(encode, (throttle.wait(LiveClock.uptime()) * 1000).roundToInt().toLong())
    }

    private fun encodeLatest() {
        scheduled = false
        val image = pending ?: return
        // Rounding can make the run fire a little early. The image is kept and the run is
        // rescheduled instead of being dropped.
        if (!throttle.admits(LiveClock.uptime())) {
            schedule()
            return
        }
        pending = null
        try {
            // An encode error drops only this frame, and finally returns the image to the reader
            // either way.
            frames.put(token, jpeg(image))
        } catch (error: Exception) {
            runCatching { Log.w("live-voice", "screen frame dropped: ${error.javaClass.simpleName}") }
        } finally {
            image.close()
        }
    }

    private val encode = Runnable { encodeLatest() }

    // Copies the plane row by row to drop any row padding; the buffer and bitmap are reused while
    // the frame size holds.
    private fun jpeg(image: Image): ByteArray {
        val width = image.width
        val height = image.height
        val rows = image.planes[0]
        // The packed length of a row at 4 bytes per RGBA pixel; the plane's rowStride can be
        // larger because of padding.
        val stride = width * 4
        val pixels =
            pixels?.takeIf { it.capacity() == stride * height }
                ?: ByteBuffer.allocateDirect(stride * height).also { pixels = it }
        pixels.clear()
        val source = rows.buffer
        for (y in 0 until height) {
            // The limit is set before the position because the previous row's limit lies below
            // this row's start, and moving the position past the limit would throw.
            source.limit(y * rows.rowStride + stride)
            source.position(y * rows.rowStride)
            pixels.put(source)
        }
        // Rewinds so copyPixelsFromBuffer reads from the first row.
        pixels.rewind()
        val bitmap =
            frame?.takeIf { it.width == width && it.height == height }
                ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { frame = it }
        bitmap.copyPixelsFromBuffer(pixels)
        val out = ByteArrayOutputStream()
        // The pixel buffer and bitmap are reused, and only the output stream and JPEG array are
        // new for each frame.
        bitmap.compress(Bitmap.CompressFormat.JPEG, ScreenFrameEncoder.QUALITY, out)
        return out.toByteArray()
    }
}
