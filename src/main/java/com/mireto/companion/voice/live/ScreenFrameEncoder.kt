package com.mireto.companion.voice.live

/**
 * Pure sizing rule for the screen-share JPEGs — a plain value in, a scale out.
 */
object ScreenFrameEncoder {
    /** The long-side ceiling for captured frames. */
    const val LONG_SIDE = 1280

    /** JPEG quality for captured frames. */
    const val QUALITY = 70

    /** The uniform scale that fits the long side under [LONG_SIDE]; 1.0 when it already fits. */
    fun scale(
        width: Int,
        height: Int,
        longSide: Int = LONG_SIDE,
    ): Double {
        val long = maxOf(width, height)
        // 2560×1600 gives 1280 / 2560 = 0.5. A zero or negative long side gives 1.0 rather than a
        // division.
        return if (long <= longSide || long <= 0) 1.0 else longSide / long.toDouble()
    }
}
