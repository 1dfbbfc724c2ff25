package com.mireto.companion.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Keeps reading pointer events for as long as the input scope lives,
 * without consuming any of them.
 */
private object AvatarStagePointerPump : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                // Nothing is consumed, so other handlers still see every event; only cancelling
                // the scope ends this loop.
                awaitPointerEvent()
            }
        }
    }
}
