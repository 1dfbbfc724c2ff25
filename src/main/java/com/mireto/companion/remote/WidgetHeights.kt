package com.mireto.companion.remote

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min

/// Measured-height cache for the chat widgets, keyed by final widget code
/// and by row id.
object WidgetHeights {
    /// Height changes at or under this are ignored.
    private const val CHANGE_THRESHOLD = 1.0

    /// Reported heights are clamped here.
    const val cap = 6_000.0

    const val loading = 64.0
    const val standard = 120.0

    private val byCode = HashMap<String, Double>() // final widget code -> height
    private val byRow = HashMap<String, Double>()  // row id -> last measured height

    fun height(widget: LiveWidget, rowId: String): Double =
        when {
            widget.isLoading -> loading
            !widget.streaming -> byCode[widget.code] ?: byRow[rowId] ?: standard
            else -> byRow[rowId] ?: standard
        }

    /// True when the recorded height changed and the layout must update.
    fun report(content: Double, widget: LiveWidget, rowId: String): Boolean {
        // A rejected report records nothing, so the caller must not
        // recompose either.
        if (!content.isFinite() || content <= 0) return false
        val clamped = min(ceil(content) + 2.0, cap)
        val current = height(widget, rowId)
        if (byRow.size > 200) byRow.clear()
        byRow[rowId] = clamped
        if (!widget.streaming) {
            if (byCode.size > 100) byCode.clear()
            byCode[widget.code] = clamped
        }
        return abs(current - clamped) > CHANGE_THRESHOLD
    }

    /// Drops all recorded heights.
    fun reset() {
        byCode.clear()
        byRow.clear()
    }
}
