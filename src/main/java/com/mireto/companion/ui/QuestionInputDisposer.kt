package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// On dispose, a question input that still holds focus releases its claim.
class QuestionInputDisposer(
  private val focused: (Boolean) -> Unit,
  private val holds: MutableState<Boolean>,
) : DisposableEffectResult {
  override fun dispose() {
    // Only an input that holds focus releases it, leaving another input's claim untouched.
    if (holds.value) focused(false)
  }
}
