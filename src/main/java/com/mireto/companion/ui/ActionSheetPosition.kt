package com.mireto.companion.ui

import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the popup next to the source, reporting the transform origin it chose.
 * `popupContentSize` includes the transparent padding around the card, so it is
 * subtracted to get the real card size.
 */
internal class ActionSheetPosition(
    private val source: IntRect, // window coordinates
    private val margin: Int,
    private val gap: Int,
    private val pad: Int, // transparent room the popup gives the shadow
    private val onOrigin: (TransformOrigin) -> Unit,
) : PopupPositionProvider {
    /**
     * Positions from the stored source rect, ignoring anchorBounds.
     */
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // Placement works on the bare card: a 296×576 popup with pad 28 gives a 240×520 card,
        // never below zero.
        val placement = actionSheetPlacement(
            source,
            windowSize,
            IntSize(
                (popupContentSize.width - pad * 2).coerceAtLeast(0),
                (popupContentSize.height - pad * 2).coerceAtLeast(0),
            ),
            margin,
            gap,
        )
        // Called on every positioning pass, so the origin tracks each new placement.
        onOrigin(placement.origin)
        // The popup's top-left is pad up and left of the card's, leaving equal shadow room all
        // round.
        return placement.topLeft - IntOffset(pad, pad) // back to the card's position
    }
}
