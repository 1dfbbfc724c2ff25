package com.mireto.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Stateless, so one shared object serves every place it is applied.
 */
private object BottomSheetTapNoopHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Swallows taps so they don't reach the layers underneath
        detectTapGestures(onTap = {})
    }
}
