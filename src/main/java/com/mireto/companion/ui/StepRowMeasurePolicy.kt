/*
 * Measures and places one step row: a status icon fixed at the left, a title starting after the
 * badge slot, an optional "after" child and a chevron following the title, and an optional "found"
 * child pinned to the right edge. Children are matched by layoutId, and "status", "title" and
 * "chevron" must be present or the !! throws. Title and "after" share the width left once the
 * badge slot, a reserved margin and "found" are taken out.
 */
package com.mireto.companion.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal object StepRowMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        val cell = Constraints(maxHeight = height)
        val badgeSlotPx = 26.dp.roundToPx()
        val capGapPx = 6.dp.roundToPx()
        fun byLayoutId(id: String) = measurables.firstOrNull { it.layoutId == id }

        // Leading status renders at a FIXED slot width.
        val status = byLayoutId("status")!!
        // Status is forced to exactly 20dp wide and the full row height, inside the 26dp badge
        // slot.
        val statusPlaceable = status.measure(Constraints.fixed(20.dp.roundToPx(), height))
        val found = byLayoutId("found")
        val foundPlaceable = found?.measure(Constraints(maxWidth = width / 2, maxHeight = height))
        val foundGapPx = if (foundPlaceable != null) 8.dp.roundToPx() else 0
        // Example at 1px per dp: a width of 300 with "found" 50px wide gives 300-26-18-50-8 = 198,
        // and the result never drops below zero.
        val contentWidth = maxOf(
            0,
            width - badgeSlotPx - 18.dp.roundToPx() - (foundPlaceable?.width ?: 0) - foundGapPx,
        )

        // Title takes its ideal width but yields to `after` down to half the
        // content width; `after` gets what's left.
        val title = byLayoutId("title")!!
        val titleIdeal = title.maxIntrinsicWidth(height)
        var titleWidth = minOf(titleIdeal, contentWidth)
        var afterMeasure: Placeable? = null
        val after = byLayoutId("after")
        if (after != null) {
            val afterIdeal = after.maxIntrinsicWidth(height)
            // Example with contentWidth 200 and a 6px gap: a title ideal of 180 and an "after"
            // ideal of 150 give the title max(44, 100) = 100, and "after" is capped at 200-100-6 =
            // 94.
            titleWidth = minOf(titleIdeal, maxOf(contentWidth - capGapPx - afterIdeal, contentWidth / 2))
            afterMeasure = after.measure(
                Constraints(
                    maxWidth = minOf(afterIdeal, maxOf(0, contentWidth - titleWidth - capGapPx)),
                    maxHeight = height,
                ),
            )
        }
        val titleMeasure = title.measure(Constraints(maxWidth = titleWidth, maxHeight = height))
        val chevron = byLayoutId("chevron")!!
        val chevronMeasure = chevron.measure(cell)
        // The chevron follows the title, or the "after" child when present, and one more gap is
        // added when it is placed.
        val chevronX = badgeSlotPx + titleWidth + (afterMeasure?.let { capGapPx + it.width } ?: 0)

        return layout(width, height) {
            // Status stays at the top-left rather than being centered.
            statusPlaceable.place(0, 0)
            // Everything except the status is vertically centered.
            fun centered(child: Placeable) = (height - child.height) / 2
            titleMeasure.place(
                x = badgeSlotPx,
                y = centered(titleMeasure),
            )
            afterMeasure?.let {
                it.place(
                    x = badgeSlotPx + titleWidth + capGapPx,
                    y = centered(it),
                )
            }
            chevronMeasure.place(
                x = chevronX + capGapPx,
                y = centered(chevronMeasure),
            )
            foundPlaceable?.place(
                x = width - foundPlaceable.width,
                y = centered(foundPlaceable),
            )
        }
    }
}
