package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// Removes the lifecycle observer when the host leaves composition.
private class CallShareLifecycleDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Otherwise the observer keeps getting this owner's events after the host has left
        // composition.
        owner.lifecycle.removeObserver(observer)
    }
}
