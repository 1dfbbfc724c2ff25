package com.mireto.companion.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred

/**
 * The microphone grant for voice input: [request] is true once RECORD_AUDIO is granted, asking
 * through [launcher] when it isn't yet.
 */
class MicPermission(private val context: Context) {
  internal var launcher: ManagedActivityResultLauncher<String, Boolean>? = null
  private var waiting: CompletableDeferred<Boolean>? = null

  /** Completes the pending [request] with the launcher's result. */
  internal fun answer(granted: Boolean) {
    waiting?.complete(granted)
    // Cleared so a later answer with no request pending does nothing.
    waiting = null
  }

  /** A new request answers any still-pending one with `false`; no launcher, or a launch that
   *  throws, also counts as `false`. */
  suspend fun request(): Boolean {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
      PackageManager.PERMISSION_GRANTED) return true
    val launcher = launcher ?: return false
    // A superseded caller resumes with false instead of waiting forever.
    waiting?.complete(false)
    val grant = CompletableDeferred<Boolean>()
    waiting = grant
    if (runCatching { launcher.launch(Manifest.permission.RECORD_AUDIO) }.isFailure) {
      // Cleared so a stray answer cannot complete a request that already returned.
      waiting = null
      return false
    }
    // Suspends until [answer] is called with the launcher's result.
    return grant.await()
  }
}
