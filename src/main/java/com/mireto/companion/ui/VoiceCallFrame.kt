package com.mireto.companion.ui

import androidx.compose.ui.geometry.Rect
import kotlin.math.max

/**
 * Geometry for the voice-call stage.
 */
object VoiceCallFrame {
    /** The character's fixed height. */
    const val CHARACTER_HEIGHT = 260f
    /** Chin line as a fraction of the artwork's full frame. */
    const val CHIN_LINE = 0.2846154f
    /** Horizontal inset of the character box. */
    const val SIDE_INSET = 72f
    /**
     * With a navigation bar of 20, below() gives 14 + 8 = 22, and height() gives 230. A bar of 34
     * or more gives 8.
     */
    const val HOME_INDICATOR = 34f
    const val HEADROOM = 60f
    const val ON_CARD = 180f
    const val OVERHANG = 80f

    /**
     * Padding below the character: whatever part of the home indicator
     * height the navigation bar does not already cover, plus 8.
     */
    fun below(navigationBar: Float): Float =
        max(0f, HOME_INDICATOR - navigationBar) + 8f

    /** Total character-block height, padding below included. */
    fun height(navigationBar: Float): Float = below(navigationBar) + 208f

    /**
     * Converts [box] into fractions of [view]. Null when either rectangle
     * has no width or height.
     */
    fun characterArea(box: Rect, view: Rect): Rect? {
        // Guards the divisions below. area() returns null for widths of 144 or less.
        if (view.width <= 0f || view.height <= 0f || box.width <= 0f || box.height <= 0f) return null
        val u = (box.left - view.left) / view.width
        val v = (box.top - view.top) / view.height
        // For area(400): u 0.18, v 0.1875, right 0.82, bottom 1.0.
        return Rect(u, v, u + box.width / view.width, v + box.height / view.height)
    }

    /** Character area for a stage of the given width. */
    fun area(width: Float): Rect? = characterArea(
        box = Rect(SIDE_INSET, HEADROOM, width - SIDE_INSET, HEADROOM + CHARACTER_HEIGHT),
        view = Rect(0f, 0f, width, HEADROOM + CHARACTER_HEIGHT),
    )
}
