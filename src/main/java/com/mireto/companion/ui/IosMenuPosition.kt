package com.mireto.companion.ui

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/** Anchors a popup to its trigger, resolved against the real popup size and kept
 *  [margin] inside the window. The transform origin is reported at the corner
 *  nearest the anchor, so the scale grows from the trigger. [beside] docks it just
 *  below the anchor; otherwise it sits over the anchor, opening upward when it
 *  doesn't fit below. */
internal class IosMenuPosition(
    private val margin: Int,
    private val beside: Boolean = false,
    private val onOrigin: (TransformOrigin) -> Unit,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // An anchor centred in the right half aligns the popup's right edge with the anchor's
        // right edge, so the popup extends leftward into the window.
        val anchoredRight = anchorBounds.center.x > windowSize.width / 2
        val leftmostX = if (anchoredRight) anchorBounds.right - popupContentSize.width
                        else anchorBounds.left
        // The upper bound is raised to at least margin because coerceIn throws when min exceeds
        // max; a popup wider than the window less both margins is pinned at the left margin.
        val x = leftmostX.coerceIn(
            margin,
            (windowSize.width - popupContentSize.width - margin).coerceAtLeast(margin),
        )
        // Open below (or over) the anchor when it fits, otherwise above it; the clamp
        // keeps a popup that is still too tall inside the window.
        val belowY = if (beside) anchorBounds.bottom + margin else anchorBounds.top
        // When the popup doesn't fit below, it sits above the anchor, and the origin's y flips to
        // the bottom edge.
        val fitsBelow = belowY + popupContentSize.height <= windowSize.height - margin
        val unclamped = if (fitsBelow) belowY
                        else (if (beside) anchorBounds.top - margin else anchorBounds.bottom) -
                            popupContentSize.height
        val y = unclamped.coerceIn(
            margin,
            (windowSize.height - popupContentSize.height - margin).coerceAtLeast(margin),
        )
        // The x origin is 1 for a right-anchored popup and 0 otherwise, so the scale grows from
        // the anchor's corner.
        onOrigin(TransformOrigin(if (anchoredRight) 1f else 0f, if (fitsBelow) 0f else 1f))
        return IntOffset(x, y)
    }
}
