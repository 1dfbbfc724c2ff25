package com.mireto.companion.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.math.floor
import kotlin.math.max

/**
 * Places the edge indicator against the text block without adding visible
 * padding. The text is limited to 95% of the row width, less the indicator
 * column.
 */
private object TaskNoticeRowMeasurePolicy : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val rowWidth = constraints.maxWidth
        val indicatorWidth = 26.dp.roundToPx()
        // At 1px/dp and row width 400: floor(380) − 26 = 354. The floor of 1 keeps the constraint
        // valid on tiny rows.
        val textMaxWidth = max(
            1,
            floor(rowWidth * 0.95).toInt() -
                indicatorWidth,
        )
        // Children are taken by position: indicator first, text second.
        val indicator = measurables[0].measure(Constraints())
        val text = measurables[1].measure(Constraints(maxWidth = textMaxWidth))
        val indicatorBox = 20.dp.roundToPx()
        val height = max(indicatorBox, text.height)
        return layout(rowWidth, height) {
            // Center the indicator in a square box at the top of the row.
            indicator.place(
                x = (indicatorBox - indicator.width) / 2,
                y = (indicatorBox - indicator.height) / 2,
            )
            // The text starts 6dp past the 20dp indicator box.
            text.place(x = indicatorWidth, y = 0)
        }
    }
}
