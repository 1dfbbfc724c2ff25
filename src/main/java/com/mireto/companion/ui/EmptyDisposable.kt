/*
 * Effect result whose dispose does nothing, for effects that have no cleanup.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult

private class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
