/*
 * Draws a horizontal bar whose segments represent usage groups. The composable first measures its
 * own pixel width into remembered state, then recomposes once that width is known. It passes the
 * token counts, width, gap and minimum sliver size, all in pixels, to UsageFormat.barWidths. It
 * then places one rounded box per group left to right, each separated by the gap.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.ChatUsage
import com.mireto.companion.remote.UsageFormat

// The usage bar: a row of coloured segments whose widths follow each group's token count.
@Composable
internal fun UsageBar(groups: List<ChatUsage.Group>) {
    val tokens = groups.map { it.tokens }
    // Starts at zero, so the first composition draws no segments. Writing the measured width to
    // this state from onSizeChanged triggers the recomposition that draws them.
    val totalWidth = remember { mutableFloatStateOf(0f) }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .onSizeChanged { totalWidth.floatValue = it.width.toFloat() }
            .clearAndSetSemantics {},
    ) {
        val width = totalWidth.floatValue
        if (width > 0f) {
            // The gap and minimum sliver are converted to pixels so they share units with the
            // measured width.
            val gap = with(LocalDensity.current) { 2.dp.toPx() }
            val minSliver = with(LocalDensity.current) { 3.dp.toPx() }
            val widths = UsageFormat.barWidths(tokens, width, gap, minSliver)
            var x = 0f
            // zip stops at the shorter of the two lists, so any group without a width is not
            // drawn.
            groups.zip(widths).forEach { (group, w) ->
                Box(
                    modifier = Modifier
                        .offset(x = with(LocalDensity.current) { x.toDp() })
                        .width(with(LocalDensity.current) { w.toDp() })
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(3.dp))
                        // force full alpha on the group colour
                        .background(Color(group.color or 0xFF000000L)),
                )
                // For example, with widths 100 and 50 and a 4px gap, the first segment sits at x=0
                // and the second at x=104.
                x += w + gap
            }
        }
    }
}
