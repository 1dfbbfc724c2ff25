/*
 * A disposal result whose dispose does nothing, for effects needing no cleanup.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult

internal class NoOpDisposeResult : DisposableEffectResult {
    override fun dispose() = Unit
}
