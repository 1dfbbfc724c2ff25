/*
 * Stacks a sheet header's children at x zero, placing each one by its text baselines rather than
 * its bounds. The first child's first baseline lands at a fixed offset from the top. Each later
 * child's first baseline sits a fixed gap below the previous child's last baseline. The total
 * height ends a fixed margin below the final last baseline, and the width takes the maximum
 * allowed.
 */
package com.mireto.companion.ui

import androidx.compose.ui.layout.FirstBaseline
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import kotlin.math.roundToInt

private object SheetHeaderMeasurePolicy : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Dropping minHeight lets each child keep its natural height instead of being stretched.
        val placeables = measurables.map { it.measure(constraints.copy(minHeight = 0)) }

        val yPositions = mutableListOf<Int>()
        var currentHeight = 0

        placeables.forEachIndexed { index, placeable ->
            val yPos = if (index == 0) {
                // For the first item (title), its baseline determines the Y position.
                // The baseline should be positioned at TitleLine + TitleAbove from the top.
                (ActionSheetMetrics.TitleLine.toPx() + ActionSheetMetrics.TitleAbove.toPx()).roundToInt() - placeable[FirstBaseline].coerceAtLeast(0)
            } else {
                // For subsequent items (message), position below the previous item.
                currentHeight + (ActionSheetMetrics.MessageLine.toPx() + ActionSheetMetrics.MessageAbove.toPx()).roundToInt() - placeable[FirstBaseline].coerceAtLeast(0)
            }
            yPositions.add(yPos)
            // An unspecified baseline reads as a large negative value, so coerceAtLeast(0) counts
            // it as zero.
            currentHeight = yPos + placeable[LastBaseline].coerceAtLeast(0)
        }

        val totalHeight = currentHeight + ActionSheetMetrics.HeaderBelow.roundToPx()
        val width = constraints.maxWidth

        return layout(width, totalHeight) {
            placeables.forEachIndexed { index, placeable ->
                placeable.place(x = 0, y = yPositions[index])
            }
        }
    }
}
