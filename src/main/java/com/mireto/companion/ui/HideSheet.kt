package com.mireto.companion.ui

import androidx.compose.material3.SheetState

/** Hides the sheet through [SheetState.hide]. */
private suspend fun hideSheet(sheetState: SheetState) {
  // Suspends until the hide animation ends, or throws if the calling coroutine is cancelled.
  sheetState.hide()
}
