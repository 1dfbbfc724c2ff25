package com.mireto.companion.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the popup at a fixed [x], with its bottom [gap] pixels above the
 * anchor's top, moved down again by [below].
 */
internal class OverAnchor(
    val x: Int,
    val gap: Int,
    val below: Int = 0,
) : PopupPositionProvider {
    /**
     * Example: anchor top 500, gap 8, popup height 100, below 0 gives y 392. Window size and
     * layout direction are ignored.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ) = IntOffset(x, anchorBounds.top - gap - popupContentSize.height + below)
}
