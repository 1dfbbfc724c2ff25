package com.mireto.companion.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Measure policy for the intro panel (parent / card / fab): the parent sits 48dp from the top with a 24dp side
 * inset, the full-width card is centred in the space above the bottom 200dp (but at least 28dp below the parent),
 * and the fab is pinned 12dp above the bottom edge.
 */
internal object AvatarIntroMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val sideInset = 24.dp.roundToPx()
        // Clamped at zero because a negative max width would be an invalid constraint on very
        // narrow screens.
        val cardW = (constraints.maxWidth - sideInset * 2).coerceAtLeast(0)
        // Children are read by index: 0 parent, 1 card, 2 fab, so exactly this order is required.
        val parent = measurables[0].measure(Constraints(maxWidth = cardW))
        val fab = measurables[2].measure(Constraints(minWidth = cardW, maxWidth = cardW))
        val card = measurables[1].measure(Constraints(minWidth = constraints.maxWidth, maxWidth = constraints.maxWidth))
        val parentTop = 48.dp.roundToPx()
        val cardTop = parentTop + parent.height
        // At 1px per dp with height 2000, parent 100 and card 300: cardTop 148, (2000-200+148)/2 -
        // 150 = 824.
        val centredY = (constraints.maxHeight - 200.dp.roundToPx() + cardTop) / 2 - card.height / 2
        // Keeps at least a 28dp gap under the parent when the centred position would overlap it.
        val cardY = maxOf(centredY, cardTop + 28.dp.roundToPx())
        return layout(constraints.maxWidth, constraints.maxHeight) {
            parent.place(sideInset, parentTop)
            card.place(0, cardY)
            fab.place(sideInset, constraints.maxHeight - 12.dp.roundToPx() - fab.height)
        }
    }
}
