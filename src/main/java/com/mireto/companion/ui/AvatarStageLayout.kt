package com.mireto.companion.ui

import androidx.compose.ui.geometry.Rect
import kotlin.math.ceil

/**
 * Pure layout and pacing math for the avatar stage. Kept Compose-free apart from [Rect]; callers
 * pass geometry in and read the results out.
 */
object AvatarStageLayout {
    const val CAPTIONS_LIFT = 8f
    const val REPLY_LINE = 19.09f
    const val REPLY_LINES = 3
    const val USER_LIMIT = 90
    const val USER_LINE = 16.71f
    const val PEEK = 6f
    const val LINE = 44f
    const val REPLY_STEP = 300
    const val REPLY_KEEP = 600
    const val TOP_BAR = 56f
    const val NO_CALL_GAP = 52f
    const val NO_CALL_BOTTOM = 8f
    const val YAW = 0.009
    const val PITCH = 0.006

    /**
     * Fraction of [canvas] left free for the standing avatar, or null when it is too small or
     * covers the whole canvas. The sheet top dominates; a column right of centre clears to its
     * left edge.
     */
    fun standingArea(
        canvas: Rect,
        column: Rect?,
        floor: Float?,
        sheetTop: Float?,
    ): Rect? {
        if (canvas.width <= 0f || canvas.height <= 0f) return null
        var maxX = canvas.right
        var maxY = canvas.bottom
        floor?.let { maxY = minOf(maxY, it - 10f) }
        // The sheet pulls the bottom to 12 above its top, but never higher than 30% down the
        // canvas. A canvas spanning 0..1000 with the sheet top at 200 gives max(188, 300) = 300.
        sheetTop?.let { maxY = minOf(maxY, maxOf(it - 12f, canvas.top + (canvas.bottom - canvas.top) * 0.3f)) }
        // A column only narrows the area when it has width and sits right of centre.
        if (column != null && column.width > 0f && column.center.x > canvas.center.x) {
            maxX = minOf(maxX, column.left - 8f)
        }
        val fracX = (maxX - canvas.left) / (canvas.right - canvas.left)
        val fracY = (maxY - canvas.top) / (canvas.bottom - canvas.top)
        // Less than 20% free on either axis is too small to stand in.
        if (fracX <= 0.2f || fracY <= 0.2f) return null
        // Nothing effectively covers the canvas.
        if (fracX >= 0.9999f && fracY >= 0.9999f) return null
        return Rect(0f, 0f, fracX, fracY)
    }

    /** Yaw and pitch for a drag of ([dx], [dy]). */
    fun turn(dx: Float, dy: Float): Pair<Double, Double> = -dx * YAW to dy * PITCH

    /** Position as a fraction of the stage size; centre when the size is empty. */
    fun fraction(x: Float, y: Float, width: Float, height: Float): Pair<Double, Double> =
        if (width <= 0f || height <= 0f) 0.5 to 0.5 else (x / width).toDouble() to (y / height).toDouble()

    /**
     * Three reply lines rounded up, plus the peek: ceil(19.09 × 3) + 6 = 64.
     */
    fun tailMax(line: Float = REPLY_LINE): Float = ceil(line * REPLY_LINES) + PEEK

    /** Tallest the captions block can get. */
    fun captionsMaxHeight(user: Float = USER_LINE, reply: Float = REPLY_LINE): Float =
        ceil(user + 10f + 4f + tailMax(reply) + 10f)

    fun tapHint(inCall: Boolean): String = if (inCall) "Double-tap to interrupt or play" else "Double-tap to play"
}
