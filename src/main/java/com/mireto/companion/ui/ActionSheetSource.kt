package com.mireto.companion.ui

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

/**
 * Where an action sheet's source control sits, read from its layout coordinates.
 */
class ActionSheetSource(
    // Anchor at the control's centre point rather than its whole bounds.
    private val centerPoint: Boolean = false,
) {
    internal var coordinates: LayoutCoordinates? = null

    /**
     * The control's rect in window coordinates, or null when the control is not attached.
     */
    fun bounds(): Rect? {
        // Null when no coordinates were recorded or the node is detached.
        val r = coordinates?.takeIf { it.isAttached }?.boundsInWindow() ?: return null
        // A zero-size rect at the midpoint, so placement treats the source as a point.
        return if (centerPoint) Rect(r.center, r.center) else r
    }
}
