package com.mireto.companion.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize

/** How the chips are driven: the room to fill, the visual to aim at, and where the field stands. */
@Stable
class MentionChips {
    /** The room every chip is measured into. */
    internal lateinit var room: ChipRoom

    /** The visual whose shown text the layout is checked against. */
    lateinit var visual: MentionVisual
        internal set
    internal var color = Color.Unspecified

    /** The field's last text layout; [follow] only trusts one whose text is the field's shown text. */
    var layout by mutableStateOf<TextLayoutResult?>(null)
    private var followed: TextFieldValue? = null
    private var followedSize = IntSize.Zero

    /** Scrolls [scroll] just enough to keep the caret in view; a call with the same value and size
     *  as the last one leaves the scroll alone. */
    internal fun follow(value: TextFieldValue, scroll: ScrollState, viewport: Int,
                        top: Float, bottom: Float) {
        val laid = layout ?: return
        val shown = visual.shown?.takeIf { it.raw == value.text }
        // A layout of other text would give caret rects for the wrong offsets, so wait for one
        // that matches.
        if (laid.layoutInput.text.text != (shown?.text ?: value.text)) return
        val size = IntSize(laid.size.width, viewport)
        // Width is part of the key, so a rewrap follows again even when the value is unchanged.
        if (value == followed && size == followedSize) return
        followed = value; followedSize = size
        // The selection is in raw offsets; map it to the shown text and clamp it to the laid-out
        // length.
        val caret = (shown?.toShown(value.selection.end) ?: value.selection.end)
            .coerceIn(0, laid.layoutInput.text.length)
        val box = laid.getCursorRect(caret)
        val cursorTop = box.top
        val cursorBottom = top + box.bottom + bottom
        // Scrolls the least needed to show the caret: a top of 40 at scroll 100 moves by -60; a
        // bottom of 520 at scroll 100 in a 400 viewport moves by 20.
        if (cursorTop < scroll.value) scroll.dispatchRawDelta((cursorTop - scroll.value).toFloat())
        else if (cursorBottom > scroll.value + viewport) scroll.dispatchRawDelta((cursorBottom - scroll.value - viewport).toFloat())
    }
}
