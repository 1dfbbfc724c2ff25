package com.mireto.companion.ui

import android.graphics.Bitmap
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.toSize

/** What a zoom source reports back so an overlay flight can land exactly on it. */
class ZoomSource internal constructor(val url: String, val radius: Dp) {
    internal var coordinates: LayoutCoordinates? = null
    internal var image: Bitmap? = null
    /**
     * Snapshot state, so readers recompose when a flight hides the card.
     */
    internal var hidden by mutableStateOf(false)

    /** Live tile rect on screen, or null when there's nothing to zoom to — detached or
     *  degenerate (under one pixel wide or high in the window). */
    fun onScreen(): Rect? {
        val c = coordinates?.takeIf { it.isAttached } ?: return null
        val bounds = c.boundsInWindow()
        // Window bounds are clipped, so a tile scrolled fully out of view measures zero and yields
        // null.
        if (bounds.width < 1f || bounds.height < 1f) return null
        // Unclipped rect: the screen position of the local origin plus the full layout size, so a
        // partly visible tile reports its whole extent.
        return Rect(c.localToScreen(Offset.Zero), c.size.toSize())
    }
}
