package com.mireto.companion.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider
import kotlin.ranges.coerceAtLeast

/** Places the menu at the window's start edge, ending just above the anchor's top
 *  (by gap, less pad), and never above the window's top. */
internal class EdgeMenuPosition(private val gap: Int, private val pad: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // In right-to-left layouts the start edge is the right side, so the popup's right edge
        // meets the window's.
        val x = if (layoutDirection == LayoutDirection.Ltr) 0 else windowSize.width - popupContentSize.width
        // E.g. anchor top 500, gap 16, height 300, pad 8 gives y 192; a result below zero is
        // clamped to 0, so the popup may overlap the anchor.
        return IntOffset(x, (anchorBounds.top - gap - popupContentSize.height + pad).coerceAtLeast(0))
    }
}
