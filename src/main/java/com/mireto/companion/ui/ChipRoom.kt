package com.mireto.companion.ui

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import kotlin.math.ceil

// Chip layout metrics in px, scaled from a base text size split into 16 units.
internal class ChipRoom(sizePx: Float, density: Float) {
    /**
     * With sizePx 32, unit is 2, so padding is 12, gap 8, icon 26 and radius 10.
     */
    private val unit: Float = sizePx / 16f
    val padding: Float = ceil(6 * unit)
    val gap: Float = ceil(4 * unit)

    // Label text size; the label paint is drawn at weight 600.
    val icon: Float = 13 * unit
    val radius: Float = 5 * unit

    // Widest the chip may grow: 170 units, capped at 200dp.
    val most: Float = minOf(170 * unit, 200 * density)

    val ascent: Float
    val descent: Float
    val titleBaseline: Float
    val titleAscent: Float

    init {
        val emoji = Paint().apply { textSize = sizePx }
        val label = Paint().apply {
            textSize = icon
            typeface = Typeface.create(Typeface.DEFAULT, 600, false)
        }
        val em = emoji.fontMetrics
        val lm = label.fontMetrics
        val clip = Rect()
        emoji.getTextBounds("H", 0, 1, clip)
        val capHeight = clip.height().toFloat()
        // From here clip holds the label's cap bounds, which titleBaseline uses instead of the
        // base font's.
        label.getTextBounds("H", 0, 1, clip)
        // Slab height: the label's line box plus 3 units, no taller than the base font's box.
        val slab = minOf(lm.descent - lm.ascent + 3 * unit, em.descent - em.ascent)
        // Center the slab on the cap height, each side capped at the base font's own metrics.
        ascent = minOf(capHeight / 2 + slab / 2, -em.ascent)
        descent = minOf(slab - ascent, em.descent)
        // Half the slab plus half the label's cap height, measured from the slab top, so the
        // label's caps sit centered.
        titleBaseline = ascent - (ascent - descent) / 2 + clip.height() / 2f
        titleAscent = -lm.ascent
    }
}
