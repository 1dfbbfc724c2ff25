/*
 * Holds one shared composable lambda that renders SheetHandle, reused wherever it is passed.
 */
@file:Suppress("unused")

package com.mireto.companion.ui

import androidx.compose.runtime.Composable

object `ComposableSingletons$AppSheetKt` {
  internal val sheetHandle: @Composable () -> Unit = {
    SheetHandle()
  }
}
