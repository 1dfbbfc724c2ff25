/*
 * Detects single taps only and forwards each one to the callback, with no double-tap zoom or drag
 * handling.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ImageTapOnlyHandler(
    private val onTap: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { onTap() })
    }
}
