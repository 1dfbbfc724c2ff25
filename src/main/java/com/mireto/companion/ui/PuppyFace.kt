package com.mireto.companion.ui

// PuppyFace — the square crop rect, in the image's top-left pixel space, around an anchor given as
// fractions (x, y) of the image. The square's side is `side`·height, capped by the short axis; it is
// centered on the anchor and clamped to the frame.
object PuppyFace {
  data class Crop(val x: Int, val y: Int, val side: Int)
  fun crop(width: Int, height: Int, x: Double = 0.46, y: Double = 0.33, side: Double = 0.5): Crop {
    val short = minOf(width, height).toDouble()
    /**
     * Example, 1000×800 with defaults: size = min(0.5·800, 800) = 400.
     */
    val size = minOf(side * height.toDouble(), short)
    /**
     * Clamps to [0, width − size], which is never negative since size ≤ the short axis; here
     * min(max(0, 460 − 200), 600) = 260.
     */
    val originX = minOf(maxOf(0.0, x * width.toDouble() - size / 2), width.toDouble() - size)
    val originY = minOf(maxOf(0.0, y * height.toDouble() - size / 2), height.toDouble() - size)
    /**
     * Flooring here and ceiling the far edge gives Crop(260, 64, 400) for the example.
     */
    val left = Math.floor(originX).toInt()
    val top = Math.floor(originY).toInt()
    // Whole pixels covering the fractional square; the shorter of the two spans keeps it square.
    return Crop(left, top, minOf(Math.ceil(originX + size).toInt() - left, Math.ceil(originY + size).toInt() - top))
  }
}
