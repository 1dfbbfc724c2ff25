package com.mireto.companion.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Turns tagged text spans into rounded background shapes behind the text.
object CodeTint {
    // Annotation tag on inline-code spans; the item holds the span's font size in sp.
    const val CODE = "mireto-inline-code"

    // Annotation tag on cited spans; measured with the default typeface instead of the mono one.
    const val CITED = "mireto-cited"

    /**
     * One tagged span's extent on one line: edges from glyph boxes, ascent and descent as positive
     * distances from the baseline, plus side padding.
     */
    data class Run(
        val line: Int,
        val left: Float,
        val right: Float,
        val baseline: Float,
        val ascent: Float,
        val descent: Float,
        val pad: Float,
    )

    // Chip rect with its resolved corner radius.
    data class Shape(val rect: Rect, val radius: Float)

    /**
     * Rounded to whole sp: size 16 gives 3, size 14 gives 3 (2.625 rounds up).
     */
    fun pad(size: Float): Float = (3 * size / 16).roundToInt().toFloat()

    // One run per line covered by each tagged span, in layout px.
    fun runs(layout: TextLayoutResult, density: Density): List<Run> {
        val text = layout.layoutInput.text
        /**
         * Code spans first, then cited spans; the Boolean picks the mono typeface for measuring.
         */
        val tagged = text.getStringAnnotations(CODE, 0, text.length).map { it to true } +
            text.getStringAnnotations(CITED, 0, text.length).map { it to false }
        if (tagged.isEmpty()) return emptyList()
        val metrics = Paint()
        val result = ArrayList<Run>()
        for ((span, mono) in tagged) {
            // Empty spans and spans running past the text are skipped.
            if (span.end <= span.start || span.end > text.length) continue
            // An item that isn't a number falls back to 16sp.
            val size = span.item.toFloatOrNull() ?: 16f
            // Mono spans are drawn at 15/16 of the span's size.
            metrics.typeface = if (mono) codeTypeface ?: Typeface.MONOSPACE else Typeface.DEFAULT
            metrics.textSize = with(density) { (if (mono) size * 15f / 16f else size).sp.toPx() }
            val m = metrics.fontMetrics
            val chipPad = with(density) { pad(size).sp.toPx() }
            // Using span.end - 1 keeps a span that ends at a line start from claiming that next
            // line.
            spans@ for (line in layout.getLineForOffset(span.start)..layout.getLineForOffset(span.end - 1)) {
                val from = maxOf(span.start, layout.getLineStart(line))
                // visibleEnd leaves out trailing whitespace, so a span covering only line-end
                // spaces gives no run.
                var to = minOf(span.end, layout.getLineEnd(line, visibleEnd = true))
                if (to <= from) continue@spans
                // Step back to the last character on the line, keeping a trailing surrogate pair whole.
                to = if (to - from >= 2 && Character.isLowSurrogate(text[to - 1])) to - 2 else to - 1
                val a = layout.getBoundingBox(from)
                // Both ends' boxes are compared because in right-to-left text the last character
                // can lie left of the first.
                val b = layout.getBoundingBox(to)
                result += Run(line, minOf(a.left, b.left), max(a.right, b.right), layout.getLineBaseline(line), -m.ascent, m.descent, chipPad)
            }
        }
        return result
    }

    // Merges runs that touch on the same line, pads them sideways and clips them to [0, width].
    fun shapes(runs: List<Run>, one: Float, least: Float, width: Float? = null): List<Shape> {
        val chips = mutableListOf<Pair<Rect, Run>>()
        // Sorting by line then left puts touching runs next to each other, so only the last chip
        // needs checking.
        for (run in runs.sortedWith(compareBy<Run>({ it.line }, { it.left }))) {
            val rect = Rect(run.left, run.baseline - run.ascent - one, run.right, run.baseline + run.descent + one)
            val last = chips.lastOrNull()
            // Runs on one line whose edges are less than one/2 apart join into a single chip.
            if (last != null && last.second.line == run.line && abs(last.first.right - rect.left) < one / 2) {
                val prev = last.first
                chips[chips.lastIndex] = Rect(min(prev.left, rect.left), min(prev.top, rect.top), max(prev.right, rect.right), max(prev.bottom, rect.bottom)) to last.second
                continue
            }
            chips += rect to run
        }
        return chips.mapNotNull { (rect, run) ->
            val trimmed = Rect(max(0f, rect.left - run.pad), rect.top, min(rect.right + run.pad, width ?: Float.MAX_VALUE), rect.bottom)
            // Clipped to nothing draws nothing.
            if (trimmed.right - trimmed.left <= 0f) return@mapNotNull null
            // Radius is pad plus one, at least least, and never more than half the height.
            Shape(trimmed, min(max(least, run.pad + one), (trimmed.bottom - trimmed.top) / 2))
        }
    }
}
