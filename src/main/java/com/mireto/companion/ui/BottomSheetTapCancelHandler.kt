/*
 * Turns every tap detected on the attached element into a call to the supplied cancel callback, as
 * a pointer-input handler.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class BottomSheetTapCancelHandler(
    private val cancel: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() =
        detectTapGestures(onTap = { cancel() })
}
