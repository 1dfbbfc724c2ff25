package com.mireto.companion.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State
import com.mireto.companion.voice.live.PhoneShares
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

// Starts the camera share, asking for camera permission through the launcher and waiting on its answer. A launch that can't be posted counts as a refusal, and a failed start is shown as a toast.
internal suspend fun CoroutineScope.startCameraShare(
    shares: PhoneShares,
    toasts: MediaUi,
    asking: Array<CompletableDeferred<Boolean>?>,
    cameraAccess: ManagedActivityResultLauncher<String, Boolean>,
    lookup: State<(String) -> String>,
) {
    val refusal = try {
        shares.startCamera {
            // Completes any earlier pending ask with false, so its waiter resumes instead of
            // hanging when a new ask replaces it.
            asking[0]?.complete(false)
            val pending = CompletableDeferred<Boolean>()
            asking[0] = pending
            // If the launch throws, the ask counts as refused and nothing waits for a result.
            val posted = runCatching { cameraAccess.launch(Manifest.permission.CAMERA) }.isSuccess
            if (posted) pending.await() else false
        }
    } finally {
        // Cleared in finally so a throw or cancellation still resets the flag.
        CallShareUi.starting = false
    }
    when (refusal) {
        // Null means the camera started.
        null -> Unit
        PhoneShares.Failure.denied ->
            toasts.showToast(lookup.value("Camera access is off for Mireto. Turn it on in Settings."))
        PhoneShares.Failure.unavailable ->
            toasts.showToast(lookup.value("The camera couldn't start."))
    }
}
