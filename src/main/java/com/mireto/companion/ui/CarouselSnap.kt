/*
 * Chooses the settle page from the projected position and the release velocity, and clamps it into
 * the page range.
 */
package com.mireto.companion.ui

import kotlin.math.ceil
import kotlin.math.floor

/**
 * 甩手后落到哪一页:投影位置四舍五入;速度够大时至少朝甩的方向走一页。
 */
object CarouselSnap {
    fun page(offset: Double, proposed: Double, velocity: Double, pitch: Double, count: Int): Int {
        if (pitch <= 0 || count <= 0) return 0
        val aimed = offset / pitch
        val toward = rounded(proposed / pitch)
        val chosen = when {
            // Example: offset 450 and pitch 300 give aimed 1.5. With velocity 0.5 and proposed
            // 600, toward is 2, so max(2, 2) picks page 2.
            velocity > 0.2 -> maxOf(floor(aimed) + 1.0, toward)
            // A leftward fling moves at least one page back from a partial position, or further if
            // the projection lands beyond that.
            velocity < -0.2 -> minOf(ceil(aimed) - 1.0, toward)
            else -> rounded(aimed)
        }
        // Clamps to 0..count-1, so an overshooting projection stops at the last page.
        return maxOf(0.0, minOf(count - 1.0, chosen)).toInt()
    }

    /** 四舍五入,.5 远离零。 */
    private fun rounded(value: Double): Double =
        if (value < 0) -floor(-value + 0.5) else floor(value + 0.5)

    /** 松手速度折算成的投影距离。 */
    fun projection(velocity: Float): Float =
        velocity / 1000f * 99f
}
