package com.mireto.companion.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * A `LifecycleResumeEffect` onPauseOrDispose result with no work: there is
 * nothing to undo on pause or leaving the composition.
 */
internal class PauseOrDisposeEffect(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * Empty body: pausing and leaving composition both pass through without any cleanup work.
     */
    override fun runPauseOrOnDisposeEffect() {
    }
}
