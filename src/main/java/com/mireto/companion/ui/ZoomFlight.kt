package com.mireto.companion.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates

/** One zoom in flight: which tile it represents, the image it animates, and how far along. */
class ZoomFlight(
    val source: ZoomSource,
    val image: Bitmap,
    from: Float,
    /** Image scale; 1f unless given. */
    val scale: Float = 1f,
    /** Scale pivot. */
    val anchor: Offset = Offset.Zero,
    /** Offset of the image; zero unless given. */
    val by: Offset = Offset.Zero,
) {
    /** Animation progress, starting at [from]. */
    val t = Animatable(from)

    /** Tile rect on screen, seeded with the source's geometry (or zero when it has none). */
    var tile: Rect = source.onScreen() ?: Rect.Zero

    /** The source card handed its geometry back. */
    var coordinates: LayoutCoordinates? = null

    /** The image drew — safe to hide the real card on the next frame. */
    var drawn = false

    /**
     * Waits until the overlay has drawn, then one more frame, so overlay and real card overlap for
     * a frame rather than neither showing.
     */
    suspend fun hideTile() {
        // Only hide the tile once the overlay has actually drawn.
        while (!drawn) withFrameNanos { }
        withFrameNanos {} // one overlap frame
        // Compose state, so anything reading it recomposes and hides the card.
        source.hidden = true
    }
}
