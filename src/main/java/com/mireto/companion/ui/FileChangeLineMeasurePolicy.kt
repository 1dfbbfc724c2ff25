package com.mireto.companion.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.max

/**
 * Custom layout so the change counts are never measured into their own line.
 *
 * This measures the counts first, then gives only the remaining width to the
 * badge, the name and the parent folder.
 */
internal object FileChangeLineMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val width = constraints.maxWidth
        val height = constraints.maxHeight

        fun measurable(id: String) = measurables.firstOrNull { it.layoutId == id }

        val gap = 8.dp.roundToPx()
        // The counts' right edge sits 8dp in from the row's end.
        val countsGapLimit = width - 8.dp.roundToPx()
        val tightGap = 6.dp.roundToPx()
        // Counts get no width cap, so they keep their full size and the name absorbs any shortage.
        val counts = measurable("counts")?.measure(Constraints(maxHeight = height))
        // Width left for the start of the line once the counts are reserved.
        val lineLimit =
            if (counts == null) countsGapLimit
            else countsGapLimit - counts.width - gap
        val badge = measurable("badge")?.measure(Constraints(maxHeight = height))

        // Clamped at 0 so a narrow row yields zero width, not negative constraints. At 1px/dp with
        // width 300, counts 40 and badge 30: 292 − 40 − 8 = 244, then 244 − 8 − 36 = 200.
        val labelMaximum = max(
            0,
            lineLimit - gap - (badge?.width?.plus(tightGap) ?: 0),
        )
        // A child with layoutId "name" is required; without one this throws.
        val name = measurable("name")!!.measure(
            Constraints(maxWidth = labelMaximum, maxHeight = height),
        )
        // A folder measured to zero width is dropped, so no gap is added after it.
        val folder = measurable("folder")
            ?.measure(
                Constraints(
                    maxWidth = max(0, labelMaximum - name.width - tightGap),
                    maxHeight = height,
                ),
            )
            ?.takeIf { it.width > 0 }

        // The row takes the full max width and height, so both must be bounded.
        return layout(width, height) {
            var x = gap
            name.place(x, (height - name.height) / 2)
            x += name.width + tightGap
            if (folder != null) {
                folder.place(x, (height - folder.height) / 2)
                x += folder.width + tightGap
            }
            badge?.place(x, (height - badge.height) / 2)
            // Counts are right-aligned at the fixed limit, not placed after the badge.
            counts?.place(countsGapLimit - counts.width, (height - counts.height) / 2)
        }
    }
}
