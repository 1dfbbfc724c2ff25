package com.mireto.companion.remote

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToLong

/// Pure display math for the usage panel.
object UsageFormat {
    // Grouped (1,234,567) and locale-forced so digits stay Western.
    private val english: NumberFormat = NumberFormat.getIntegerInstance(Locale.US)

    fun count(value: Long): String = english.format(value)

    /// Abbreviation by magnitude for the card headlines: two decimals from
    /// a million, one from a thousand, exact below.
    fun tokens(value: Long): String = when {
        value >= 1_000_000 -> trimmed(value / 1_000_000.0, 2) + ""
        value >= 1_000 -> trimmed(value / 1_000.0, 1) + ""
        else -> value.toString()
    }

    /// Anything above zero but under one percent shows as "<1%".
    fun share(percent: Double): String =
        if (percent > 0 && percent < 1) "<1%" else "${percent.roundToLong()}%"

    fun plural(value: Long, word: String): String =
        "${count(value)} $word${if (value == 1L) "" else ""}"

    private fun trimmed(value: Double, places: Int): String {
        val s = "%.${places}f".format(Locale.US, value)
        return s.trimEnd('0').trimEnd('.')
    }

    /// Token-proportional bar widths; bars under [minWidth] are raised to it
    /// and the remaining width is rescaled over the other bars.
    fun barWidths(tokens: List<Long>, width: Float, gap: Float = 2f, minWidth: Float = 3f): List<Float> {
        if (tokens.isEmpty()) return emptyList()
        val innerWidth = max(0f, width - gap * (tokens.size - 1))
        val total = tokens.sum().toFloat()
        val raw = tokens.map { t ->
            if (total > 0) t * innerWidth / total else innerWidth / tokens.size
        }.toMutableList()
        val small = raw.indices.filter { raw[it] < minWidth }
        if (small.isNotEmpty()) {
            val large = raw.indices.filter { raw[it] >= minWidth }
            val largeTotal = large.sumOf { raw[it].toDouble() }.toFloat()
            val leftover = innerWidth - minWidth * small.size
            for (i in small) raw[i] = minWidth
            if (largeTotal > 0 && leftover > 0) {
                for (i in large) raw[i] = raw[i] * leftover / largeTotal
            }
        }
        return raw
    }
}
