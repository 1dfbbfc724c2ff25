package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * A [DisposableEffectResult] that calls [FileSheetModel.dispose] on the [model] when the sheet
 * leaves the composition.
 */
private class ModelDisposable(
    private val model: FileSheetModel,
) : DisposableEffectResult {
  /**
   * Runs when the effect leaves composition or its keys change.
   */
  override fun dispose() = model.dispose()
}
