package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** A [DisposableEffectResult] that removes the [observer] from the [lifecycle]. */
private class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
  /**
   * Otherwise the lifecycle keeps the observer, and what it captures, after the sheet leaves
   * composition.
   */
  override fun dispose() = lifecycle.removeObserver(observer)
}
