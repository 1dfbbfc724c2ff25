package com.mireto.companion.ui

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Pointer handler for the intro overlay: consumes every pointer change on the Initial pass, forever. */
internal object AvatarIntroPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // This loop never exits on its own; it ends only when the pointer-input coroutine is
            // cancelled.
            while (true) {
                // The Initial pass reaches this node before its children, so consuming here keeps
                // every touch from reaching content under the overlay.
                val e = awaitPointerEvent(PointerEventPass.Initial)
                e.changes.forEach { it.consume() }
            }
        }
    }
}
