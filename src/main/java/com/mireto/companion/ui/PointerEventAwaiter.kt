/*
 * Reads and ignores each pointer event in a loop that ends only when the enclosing coroutine is
 * cancelled.
 */
package com.mireto.companion.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Awaits pointer events indefinitely. */
internal object PointerEventAwaiter : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke(): Unit = awaitPointerEventScope {
        while (true) {
            // Events are awaited but never consumed, so other pointer handlers still receive them.
            awaitPointerEvent()
        }
    }
}
