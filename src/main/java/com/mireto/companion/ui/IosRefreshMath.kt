package com.mireto.companion.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.round
import kotlin.math.sqrt

/** Geometry, timing, easing and physics for the pull-to-refresh spinner. */
internal object IosRefreshMath {
    /** Position of the spinner's centre within the visible band. */
    const val center = 30f

    const val hidden = 5f

    const val hold = 60f

    /** Resistance factor of the rubber band. */
    const val rubber = 0.55f

    const val seedRadius = 10f

    const val seedLength = 10f

    const val seedWidth = 3.5f

    /** Seeds round the ring. */
    const val seeds = 8

    const val bloomMs = 50

    const val unbloomMs = 150

    const val tickMs = 125L
    const val awayMs = 300

    val turn = 3.1415927f

    /** Where the spinner's centre rests inside a band `visible` dp tall: [center] dp
     *  above the band's bottom edge, but never lower than [center] from the top. */
    fun centerY(visible: Float): Float = minOf(center, visible - center)

    /** Snap cap: 112.5 dp at a 568 dp height, scaled with [height] (never below 372 dp). */
    fun maxSnap(height: Float): Float = maxOf(height, 372f) * 112.5f / 568f

    /** Snap + commit point: half the height, rounded to a whole dp, capped at [maxSnap]. */
    fun threshold(height: Float): Float =
        minOf(round(height / 2f), maxSnap(height))

    /** Rubber-band displacement for an overshoot [x] with asymptote distance [d]. */
    fun band(x: Float, d: Float): Float = d * (1f - 1f / (x * rubber / d + 1f))

    /** Inverse of [band]: the overshoot that yields a displacement [y]. */
    fun unband(y: Float, d: Float): Float = d / rubber * y / (d - y)

    /** Where the finger was when the visible band read `visible` dp — the inverse of
     *  [pull]'s rubber band. */
    fun unpull(visible: Float, base: Float, d: Float): Float =
        if (visible <= base) visible else base + d / rubber * (visible - base) / (d - (visible - base))

    /** `visible` after the finger moved another [delta] dp, rubber-banded past
     *  `base` by asymptote distance `d`. */
    fun pull(visible: Float, delta: Float, base: Float, d: Float): Float {
        // The visible height is mapped back to finger distance, delta is added there, and the
        // result is banded again, so repeated small moves compose like one long move. The floor of
        // 0 keeps an upward push from going negative. Example with d = 100: 100 dp past base shows
        // 35.48 dp, and unband(35.48, 100) returns 100.
        val moved = maxOf(unpull(visible, base, d) + delta, 0f)
        return if (moved <= base) moved else base + band(moved - base, d)
    }

    /**
     * coerceIn passes NaN through unchanged, so NaN is mapped to the minimum explicitly. Example:
     * a velocity of 2 gives 96.67; the result always lies in [5, 150].
     */
    fun stiffness(velocity: Float): Float =
        (abs(velocity) * 48.3333f).takeUnless { it.isNaN() }?.coerceIn(5f, 150f) ?: 5f

    /** Critically damped step response: 0 at t = 0 with zero initial velocity,
     *  rising to 1 without overshoot. */
    fun spring(seconds: Float, stiffness: Float): Float {
        // Example: stiffness 100 at 0.1 s gives w = 1, so 1 - 2/e ≈ 0.264.
        val w = sqrt(stiffness) * seconds
        return 1f - (1f + w) * exp(-w)
    }

    /** Opacity of seed [k] while the spinner is revealed: the eased [shown] fraction,
     *  with higher seeds lagging behind. */
    fun revealAlpha(shown: Float, k: Int): Float =
        easeInOut.transform(shown.coerceIn(0f, 1f)) * (1f - k * (1f - easeInOut.transform(shown.coerceIn(0f, 1f))))
            .coerceIn(0f, 1f)

    /**
     * With e = 1 this reduces to 1 - s + 0.08·k·s. Example: s = 1, k = 3 gives 0.24.
     */
    fun spinAlpha(s: Float, k: Int, e: Float = 1f): Float =
        (1f - s + k * (-(1f - e) * (1f - s) + s * .08f)).coerceIn(0f, 1f) * e

    /** Index of the seed lit at [elapsedMs], advancing one seed every [tickMs]. */
    fun tick(elapsedMs: Long): Int = ((elapsedMs / tickMs + 1) % seeds).toInt()

    fun tint(dark: Boolean): Color =
        Color(if (dark) 0x99EBEBF5 else 0x993C3C43).let { Color(it.red * it.red, it.green * it.green, it.blue * it.blue, it.alpha) }

    /** Standard ease-in-out — slow out of rest, then sail. */
    val easeInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
}
