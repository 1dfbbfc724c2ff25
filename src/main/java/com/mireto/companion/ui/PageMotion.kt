package com.mireto.companion.ui

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally

/**
 * The depth passed to push and pop becomes the z-index of the entering page, so a deeper page
 * draws above the one it covers.
 */
object PageMotion {
    /**
     * All four slides use this duration, so entering and leaving pages move in step.
     */
    const val SLIDE_MILLIS = 350

    val OpenEnter = CubicBezierEasing(0.30f, 0.10f, 0.30f, 1.00f)
    val OpenExit = CubicBezierEasing(0.30f, 0.15f, 0.30f, 1.00f)

    val CloseEnter = CubicBezierEasing(0.30f, 0.26f, 0.40f, 1.00f)
    val CloseExit = CubicBezierEasing(0.25f, 0.10f, 0.30f, 1.00f)

    // Offset of the page underneath: 30% of the width to the left
    fun under(width: Int): Int {
        // Integer division truncates: width 1080 gives -324, width 1001 gives -300.
        return -(width * 3 / 10)
    }

    // Forward: the new page slides in from the right edge while the old one recedes
    fun push(depth: Int): ContentTransform = ContentTransform(
        slideInHorizontally(
            animationSpec = tween(
                easing = OpenEnter,
                durationMillis = SLIDE_MILLIS,
            ),
            initialOffsetX = { it },
        ),
        slideOutHorizontally(
            animationSpec = tween(
                easing = OpenExit,
                durationMillis = SLIDE_MILLIS,
            ),
            targetOffsetX = ::under,
        ),
        depth.toFloat(),
    )

    // Back: the top page slides off to the right, uncovering the one beneath
    fun pop(depth: Int): ContentTransform = ContentTransform(
        slideInHorizontally(
            animationSpec = tween(
                easing = CloseEnter,
                durationMillis = SLIDE_MILLIS,
            ),
            initialOffsetX = ::under,
        ),
        slideOutHorizontally(
            animationSpec = tween(
                easing = CloseExit,
                durationMillis = SLIDE_MILLIS,
            ),
            targetOffsetX = { it },
        ),
        depth.toFloat(),
    )
}
