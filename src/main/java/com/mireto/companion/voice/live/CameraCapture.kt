/*
 * Shares a camera with a call. start obtains the camera provider, takes a new token from
 * LatestFrame, sets the analyzer and binds preview and analysis to the process lifecycle. Each
 * analyzed frame passes a throttle, is rotated upright and scaled, encoded as JPEG and stored
 * under that token, so LatestFrame drops frames from an earlier capture. flip rebinds to the other
 * camera. stop is final: it detaches the analyzer, unbinds and shuts down the analysis thread,
 * after which start and bind return false.
 */
package com.mireto.companion.voice.live

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.concurrent.futures.await
import androidx.lifecycle.Observer
import androidx.lifecycle.ProcessLifecycleOwner
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import kotlin.coroutines.cancellation.CancellationException

/**
 * Camera-share capture: binds a [preview] and a frame analysis to the app's lifecycle and hands
 * throttled, upright JPEG frames (sized like the screen share's) to [frames]. [lost] runs when the
 * camera fails while shared.
 */
internal class CameraCapture(
    private val context: Context,
    private val frames: LatestFrame,
) {
    /**
     * Exposed for a preview view to attach to; it is always bound together with the analysis.
     */
    val preview: Preview = Preview.Builder().build()
    var lost: (() -> Unit)? = null

    private val throttle = ScreenFrameThrottle()
    /**
     * A single thread handles frames one at a time off the main thread; stop shuts it down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Keep-only-latest discards frames arriving while one is being processed; RGBA output is what
     * toBitmap converts.
     */
    private val analysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
        .build()
    /**
     * The process lifecycle, so the binding isn't tied to any one Activity.
     */
    private val owner get() = ProcessLifecycleOwner.get()
    /**
     * Only a CRITICAL error reports the camera lost; other states are ignored.
     */
    private val failed = Observer<CameraState> { state ->
        if (state.error?.type == CameraState.ErrorType.CRITICAL) lost?.invoke()
    }
    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    /**
     * Set once by stop; it also keeps a start still waiting for the provider from binding.
     */
    private var stopped = false

    /** Opens the front or back camera; false when there is none or it can't be opened. */
    suspend fun start(front: Boolean): Boolean {
        val provider = try {
            ProcessCameraProvider.getInstance(context).await()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            return false
        }
        // stop() may have run while getInstance was pending.
        if (stopped) return false
        this.provider = provider
        // A fresh token makes LatestFrame forget the previous capture's frame.
        val token = frames.begin()
        analysis.setAnalyzer(executor) { image -> frame(token, image) }
        return bind(front)
    }

    /** Rebinds to the other camera; false (and the old binding gone) when it can't be opened. */
    fun flip(front: Boolean): Boolean = bind(front)

    fun stop() {
        if (stopped) return
        stopped = true
        camera?.cameraInfo?.cameraState?.removeObserver(failed)
        camera = null
        analysis.clearAnalyzer()
        // runCatching so a failing unbind still lets stop shut down the executor.
        provider?.runCatching { unbind(preview, analysis) }
        executor.shutdown()
    }

    /**
     * Removes the observer from the previous camera and unbinds the old use cases before binding
     * the new selector. On failure camera stays null and nothing is bound, which flip reports as
     * false.
     */
    private fun bind(front: Boolean): Boolean {
        val provider = provider ?: return false
        if (stopped) return false
        val selector = if (front) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
        camera?.cameraInfo?.cameraState?.removeObserver(failed)
        camera = null
        return try {
            provider.unbind(preview, analysis)
            val bound = provider.bindToLifecycle(owner, selector, preview, analysis)
            // Observed with the process owner; removed again on the next bind or on stop.
            bound.cameraInfo.cameraState.observe(owner, failed)
            camera = bound
            true
        } catch (e: Exception) {
            false
        }
    }

    // Runs on the analysis thread; the image is closed in every case.
    private fun frame(token: Int, image: ImageProxy) {
        try {
            // A frame the throttle rejects is still closed in finally.
            if (!throttle.admits(LiveClock.uptime())) return
            val upright = image.toBitmap().let { bitmap ->
                val rotation = image.imageInfo.rotationDegrees
                val scale = ScreenFrameEncoder.scale(bitmap.width, bitmap.height).toFloat()
                // Rotation and scale are applied in one pass; a 640×480 frame with rotation 90
                // becomes 480×640 before scaling.
                if (rotation == 0 && scale == 1f) bitmap else Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height,
                    Matrix().apply {
                        postRotate(rotation.toFloat())
                        postScale(scale, scale)
                    },
                    true,
                )
            }
            val out = ByteArrayOutputStream()
            upright.compress(Bitmap.CompressFormat.JPEG, ScreenFrameEncoder.QUALITY, out)
            frames.put(token, out.toByteArray())
        } catch (_: Exception) {
        } finally {
            // Closing the image lets CameraX deliver the next frame.
            image.close()
        }
    }
}
