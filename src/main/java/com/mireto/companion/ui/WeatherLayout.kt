package com.mireto.companion.ui

import com.mireto.companion.remote.WeatherReport

// geometry for the weather card. heights are dp
object WeatherLayout {
    const val padding: Float = 20f
    const val lineGap: Float = 2f
    // the hero column's lines, top to bottom
    val lines: FloatArray = floatArrayOf(16f, 54f, 17f, 15f)
    /**
     * 16 + 54 + 17 + 15 = 102, plus three gaps of 2, gives 108.
     */
    val hero: Float = lines.sum() + lineGap * (lines.size - 1)
    const val section: Float = 16f
    const val heroGlyph: Float = 80f

    const val hourColumn: Float = 63f
    const val dayRow: Float = 28f

    const val tile: Float = 46f
    const val tileGap: Float = 8f

    const val dayGap: Float = 4f
    const val failedPadding: Float = 16f
    const val radius: Float = 18f

    // total card height for the report: a failed report is a short fixed card, otherwise the hero,
    // the tile row, the hourly strip if there are hours and the day list if there is more than one day
    fun height(report: WeatherReport): Float = if (report.failed) {
        // 16 * 2 + 31 = 63.
        failedPadding * lineGap + 31f
    } else {
        var h = hero + padding + section + tile
        // The hourly strip adds 46 + 50 = 96.
        if (report.hours.isNotEmpty()) { h += tile + 50f }
        // Example with three days: 33 + 3 * 28 + 2 * 4 = 125.
        if (report.days.size > 1) { h += 33f + report.days.size * dayRow + (report.days.size - 1) * dayGap }
        h + padding
    }
}
