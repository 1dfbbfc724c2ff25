package com.mireto.companion.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred

// Opens the notification permission prompt and suspends until its result arrives. A request that is
// still pending is answered as denied before the new one starts. If the launch itself fails, the
// pending slot is cleared and the request reports denied.
suspend fun askNotificationPermission(
    asking: AtomicReference<CompletableDeferred<Boolean>?>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
): Boolean {
    val result = CompletableDeferred<Boolean>()
    // Releases an older caller still awaiting, with false, instead of leaving it suspended.
    asking.getAndSet(result)?.complete(false)
    val launched = runCatching { launcher.launch(Manifest.permission.POST_NOTIFICATIONS) }
    if (launched.isFailure) {
        // Clears only this request; a newer one that took the slot meanwhile stays.
        asking.compareAndSet(result, null)
        return false
    }
    return result.await()
}
