/*
 * Turns horizontal swipes into sidebar toggles by summing each gesture's drag and judging that sum
 * only when the drag ends.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.mireto.companion.AppModel

private class HorizontalDragHandler(
    private val focus: FocusManager,
    private val app: AppModel,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Net horizontal movement of the current gesture in pixels, reset at each drag start, so
        // leftward drags subtract.
        var total = 0f
        detectHorizontalDragGestures(
            onDragStart = { total = 0f },
            onDragEnd = {
                if (total > 100f) {
                    // A drag of more than 100 px to the right drops keyboard focus and opens the
                    // sidebar, one of more than 100 px to the left closes it, and shorter drags
                    // change nothing.
                    focus.clearFocus()
                    app.sidebar = true
                }
                if (total < -100f) {
                    app.sidebar = false
                }
            },
            onHorizontalDrag = { _, dragAmount -> total += dragAmount },
        )
    }
}
