package com.mireto.companion.voice.live

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.core.Preview
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

/**
 * The phone shares — screen and camera. Only one is live at a time; each
 * capture writes straight into its LatestFrame.
 */
class PhoneShares(private val context: Context) : LiveShares {

    /** Why the camera could not start. */
    enum class Failure { denied, unavailable }

    var isScreen by mutableStateOf(false)
        private set
    var isCamera by mutableStateOf(false)
        private set
    var front by mutableStateOf(false)
        private set

    override val screen get() = isScreen
    override val camera get() = isCamera

    private val screenFrames = LatestFrame()
    private val cameraFrames = LatestFrame()

    override fun screenFrame(): ByteArray? = if (isScreen) screenFrames.latest() else null
    override fun cameraFrame(): ByteArray? = if (isCamera) cameraFrames.latest() else null

    private var screenCapture: ScreenCapture? = null
    private var cameraCapture: CameraCapture? = null
    var preview by mutableStateOf<Preview?>(null)
        private set
    private var changed: (() -> Unit)? = null
    private var locked: (() -> Unit)? = null

    override fun watch(changed: () -> Unit, locked: () -> Unit) {
        this.changed = changed
        this.locked = locked
    }

    /** The system consent sheet. On Android 14+ it is limited to the default display. */
    fun screenConsent(): Intent {
        val manager = context.getSystemService(MediaProjectionManager::class.java)!!
        return if (Build.VERSION.SDK_INT >= 34) {
            manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay())
        } else {
            @Suppress("DEPRECATION")
            manager.createScreenCaptureIntent()
        }
    }

    fun startScreen(code: Int, data: Intent): Boolean {
        if (isScreen) return true
        if (!LiveCallService.projecting(true)) return false
        val projection = try {
            context.getSystemService(MediaProjectionManager::class.java)
                ?.getMediaProjection(code, data)
        } catch (e: Exception) {
            runCatching { Log.w("live-voice", "screen share refused: ${e.javaClass.simpleName}") }
            null
        }
        if (projection == null) return LiveCallService.projecting(false).let { false }

        lateinit var capture: ScreenCapture
        capture = ScreenCapture(
            context,
            projection,
            screenFrames,
            screenFrames.begin(),
            { byLock -> main.post { ended(capture, byLock) } },
        )
        if (!capture.start()) {
            screenFrames.end()
            LiveCallService.projecting(false)
            return false
        }
        stopCamera()
        screenCapture = capture
        isScreen = true
        changed?.invoke()
        return true
    }

    fun stopScreen() {
        val capture = screenCapture ?: return
        screenCapture = null
        capture.stop()
        screenFrames.end()
        isScreen = false
        LiveCallService.projecting(false)
        changed?.invoke()
    }

    /** A callback only counts if its capture is still the live one. */
    private fun ended(capture: ScreenCapture, byLock: Boolean) {
        if (capture !== screenCapture) return
        if (byLock) locked?.invoke()
        stopScreen()
    }

    /** Asks for the camera permission through [ask] when it is missing. */
    suspend fun startCamera(ask: suspend () -> Boolean): Failure? {
        if (isCamera) return null
        val seen = generation
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            if (!ask()) return Failure.denied
        }
        if (generation != seen) return null // stopped while the prompt was up

        val capture = CameraCapture(context, cameraFrames)
        val started = capture.start(front)
        if (generation != seen) {
            capture.stop()
            return null
        }
        if (!started) {
            capture.stop()
            cameraFrames.end()
            return Failure.unavailable
        }
        stopScreen() // one share at a time
        capture.lost = {
            // Only if this capture is still the live one.
            if (cameraCapture === capture) stopCamera()
        }
        cameraCapture = capture
        preview = capture.preview
        isCamera = true
        changed?.invoke()
        return null
    }

    /** A pending start from an older generation must never open after this. */
    private var generation = 0

    fun stopCamera() {
        generation++
        if (!isCamera) return
        isCamera = false
        preview = null
        cameraCapture?.stop()
        cameraCapture = null
        cameraFrames.end()
        changed?.invoke()
    }

    fun flip() {
        val target = !front
        val capture = cameraCapture
        if (isCamera && capture != null) {
            // Only a successful rebind changes the flag.
            if (capture.flip(target)) front = target
        } else {
            front = target
        }
    }

    override fun stop() {
        stopScreen()
        stopCamera()
    }

    /** Shows the camera tile with no capture behind it. */
    override fun demo() {
        isCamera = true
    }

    private val main by lazy { Handler(Looper.getMainLooper()) }
}
