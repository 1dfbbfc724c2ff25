/*
 * Draws a status dot and the notice summary side by side with a custom measure policy. The dot is
 * measured without limits, the text gets whatever width is left after an 8dp gap, and the row's
 * height is the taller of the two. Semantics are replaced, so the row's children are not read out
 * separately.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.TaskNotice
import com.mireto.companion.theme.LocalCrystal

// A small status dot, coloured by the notice status, beside the notice summary.
// The whole row is read out as the summary.
@Composable
fun TaskNoticeRow(notice: TaskNotice) {
    val c = LocalCrystal.current
    // A notice with no status gets the secondary colour.
    val dot = when (notice.status) {
        TaskNotice.Status.Completed -> c.green
        TaskNotice.Status.Failed -> c.red
        TaskNotice.Status.TimedOut -> ios.amberDot
        null -> c.secondary
    }
    Layout(
        content = {
            Box(modifier = Modifier.size(6.dp).clip(RoundedCornerShape(3.dp)).background(dot))
            Text(notice.summary, color = c.secondary, fontSize = 14.sp, lineHeight = 20.sp)
        },
        modifier = Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = notice.summary },
        measurePolicy = remember {
            // The policy uses only measurables and constraints, not the notice, so remembering it
            // without keys keeps it valid across recompositions.
            MeasurePolicy { measurables, constraints ->
                val dotPlaceable = measurables[0].measure(Constraints())
                val gap = 8.dp.roundToPx()
                // For example, maxWidth 300px, a 6px dot and an 8px gap leave 286px for the text.
                // coerceAtLeast stops a row narrower than dot plus gap from passing a negative
                // width.
                val textMaxWidth = if (constraints.hasBoundedWidth) {
                    (constraints.maxWidth - dotPlaceable.width - gap).coerceAtLeast(0)
                } else {
                    Constraints.Infinity
                }
                // Minimums are zeroed so the text may be narrower or shorter than the row's
                // minimums; maxHeight is inherited.
                val textPlaceable = measurables[1].measure(
                    constraints.copy(minWidth = 0, minHeight = 0, maxWidth = textMaxWidth)
                )
                // When the width is bounded, the row fills it, as fillMaxWidth asks.
                val width = if (constraints.hasBoundedWidth) {
                    constraints.maxWidth
                } else {
                    dotPlaceable.width + gap + textPlaceable.width
                }
                val height = maxOf(dotPlaceable.height, textPlaceable.height)
                layout(width, height) {
                    // The dot is centred vertically, so with height 20px and a 6px dot it sits at
                    // y 7. The text is top-aligned.
                    dotPlaceable.place(0, (height - dotPlaceable.height) / 2)
                    textPlaceable.place(dotPlaceable.width + gap, 0)
                }
            }
        }
    )
}
