package com.mireto.companion.ui

import androidx.compose.material3.SheetState

/**
 * Expand the picker sheet to its full height.
 */
internal suspend fun expandModelPickerSheet(state: SheetState) {
    // Suspends while the sheet animates, so it must run in a coroutine.
    state.expand()
}
