package com.mireto.companion.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

internal object IosSpinnerMath {
    const val spokes = 8
    const val frames = 16

    /** Length of one frame of the spinner clock. */
    const val frameMs = 50L

    /** One full loop: [frames] frames of [frameMs]. */
    const val loopMs = 800L

    private const val rest = .32f
    private const val drop = .085f

    /** Opacity [step] frames after a spoke was brightest: drops by [drop] a frame,
     *  floored at [rest]. */
    fun fade(step: Int) = maxOf(1f - drop * step, rest)

    /**
     * The index wraps every loopMs (800 ms).
     */
    fun frameAt(elapsedMs: Long) = (elapsedMs / frameMs % frames).toInt()

    /**
     * Adjacent spokes are frames / spokes = 2 frames apart in the fade. Example: frame 0 gives
     * spoke 0 alpha 0.85 and spoke 1 0.85 × 0.83 ≈ 0.706.
     */
    fun alpha(frame: Int, i: Int) = 0.85f * fade((frame + i * (frames / spokes)) % frames)

    /** Stroke angle of the 0-indexed spoke in degrees: 180° minus 45° per spoke, in [0, 360). */
    fun angle(i: Int) = ((180 - i * (360 / spokes)) % 360 + 360) % 360

    fun spoke(style: Style, i: Int): FloatArray {
        val rad = angle(i) * PI / 180
        val center = style.center
        val inner = center - style.length + style.thickness / 2  // keep both rounded ends inside the box
        // The outer end is pulled in by half the thickness so its round cap ends at the gear
        // radius.
        val outer = center - style.thickness / 2
        return floatArrayOf(
            (center + inner * cos(rad)).toFloat(), (center + inner * sin(rad)).toFloat(),
            (center + outer * cos(rad)).toFloat(), (center + outer * sin(rad)).toFloat())
    }

    enum class Style(val box: Float, val gear: Float, val thickness: Float, val length: Float) {
        MEDIUM(20f, 20f, 2.5f, 6.5f),
        LARGE(37f, 35f, 5f, 12f);

        /**
         * The centre is based on gear rather than box, so LARGE draws within 35 of its 37 units.
         */
        val center get() = gear / 2
    }
}
