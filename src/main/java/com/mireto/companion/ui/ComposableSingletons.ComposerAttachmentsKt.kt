/*
 * Holds one shared LazyItemScope item lambda that ignores its Int index and renders PreparingTile.
 */
@file:Suppress("unused")

package com.mireto.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$ComposerAttachmentsKt` {
  internal val `lambda$917778131`: @Composable LazyItemScope.(Int) -> Unit = {
    PreparingTile()
  }
}
