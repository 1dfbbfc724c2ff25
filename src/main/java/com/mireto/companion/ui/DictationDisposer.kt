package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Tears the lifecycle bridging down with the composer: removes the observer
 *  and cancels the dictation session. */
internal class DictationDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val dictation: ComposerDictation,
) : DisposableEffectResult {
    override fun dispose() {
        // The observer goes first, so no later lifecycle event reaches the session once it is
        // cancelled.
        lifecycle.removeObserver(observer)
        dictation.session.cancel()
    }
}
