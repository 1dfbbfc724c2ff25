package com.mireto.companion.voice

import kotlin.math.max

/** Recording elapsed time as `m:ss`. */
object Elapsed {
    fun format(seconds: Double): String {
        // Negative input counts as 0, and fractions are dropped: 59.9 shows "0:59".
        val t = max(0, seconds.toInt())
        // 125 seconds gives "2:05"; minutes are not capped at 59.
        return "${t / 60}:${"${t % 60}".padStart(2, '0')}"
    }
}
