/*
 * Removes the given observer from the given lifecycle when Compose disposes the effect, so the
 * observer gets no events after the viewer leaves composition.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Detaches the viewer's lifecycle observer from its lifecycle. */
class ViewerObserverDisposeEffect(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
