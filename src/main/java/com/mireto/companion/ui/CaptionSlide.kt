/*
 * Tweens a caption's entry offset from `from` down to zero along an ease-out curve over DURATION,
 * computed again on every frame.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.EaseOut
import kotlin.ranges.coerceAtLeast

/**
 * 字幕入场那一小段补间的位移量。
 */
private class CaptionSlide {
    /** `0` = 没有位移。 */
    var from = 0f

    /**
     * Time the tween began, in the same unit as `now`.
     */
    var start = 0L
    var laidOut = 0f

    /** 每帧调用:返回当前位移;补间走完后把 [from] 归零。 */
    fun offset(now: Long): Float {
        if (from <= 0f) return 0f
        // t is the elapsed fraction; for example, 150,000,000 elapsed gives 0.5.
        val t = (now - start).toFloat() / DURATION
        if (t >= 1f) {
            from = 0f
            return 0f
        }
        return from * (1f - EaseOut.transform(t.coerceAtLeast(0f)))
    }

    companion object {
        /** 补间时长,与 [offset] 的 `now` 同一单位。 */
        const val DURATION = 300_000_000L
    }
}
