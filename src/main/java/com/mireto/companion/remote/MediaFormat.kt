package com.mireto.companion.remote

import java.util.Locale
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/** Sizes, durations and playback speeds as words. */
object MediaFormat {
    /** The playback speeds the player offers. */
    val speeds: List<Float> = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

    /**
     * Bytes in decimal units, e.g. "840 bytes", "1.2 MB", "34 MB". [compact] writes "B" for
     * bytes; [exact] adds the byte count, e.g. "1.2 GB (1,234,567,890 bytes)".
     */
    fun size(bytes: Long, locale: Locale = Locale.getDefault(), compact: Boolean = false, exact: Boolean = false): String {
        val units = listOf("KB", "MB", "GB", "TB")
        val shown = if (bytes < 1000) {
            "$bytes " + if (compact) "B" else if (bytes == 1L) "byte" else "bytes"
        } else {
            var value = bytes / 1000.0
            var unit = 0
            while (value >= 999.95 && unit < units.lastIndex) { value /= 1000.0; unit++ }
            String.format(locale, if (value < 10) "%.1f" else "%.0f", value) + " " + units[unit]
        }
        if (!exact || bytes < 1000) return shown
        return "$shown (" + String.format(locale, "%,d", bytes) + " bytes)"
    }

    /** A transfer's progress: "1.2 MB of 4.5 MB" with a known size, else a percentage. */
    fun progress(fraction: Double, size: Long?, locale: Locale = Locale.getDefault()): String {
        val part = fraction.coerceIn(0.0, 1.0)
        if (size == null || size <= 0) return "${(part * 100).roundToInt()}%"
        return "${size((size * part).roundToLong(), locale)} of ${size(size, locale)}"
    }

    /** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
    fun duration(seconds: Double): String {
        val total = if (seconds.isNaN() || seconds < 0) 0L else seconds.roundToLong()
        val h = total / 3600
        val m = total % 3600 / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    /** A speed as "1×", "1.5×" or "0.75×". */
    fun speedTitle(rate: Float): String {
        val text = if (rate == rate.roundToInt().toFloat()) rate.roundToInt().toString()
        else rate.toString().trimEnd('0')
        return "$text×"
    }
}
