package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult

import com.mireto.companion.AppModel

/**
 * Only the plus and composer sheets are cleared. Any other open sheet survives disposal.
 */
internal class ClearSheetOnDispose(
    private val app: AppModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Close the plus or composer sheet when this effect leaves composition.
        if (app.sheet == "plus" || app.sheet == "composer") app.sheet = null
    }
}
