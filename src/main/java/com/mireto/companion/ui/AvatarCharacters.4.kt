/*
 * Draws a row of small dots, one per page, filling the dot at index current with the theme text
 * colour and the rest with faint. Tapping a dot, or an accessibility progress adjustment, hands
 * the chosen zero-based page to onPage. The new page only shows once the caller recomposes with an
 * updated current.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.mireto.companion.theme.LocalCrystal

// Page indicator dots; with more than one page it exposes the position as adjustable progress semantics.
@Composable
internal fun PageDots(count: Int, current: Int, modifier: Modifier = Modifier, onPage: (Int) -> Unit) {
    val crystal = LocalCrystal.current
    val faint = ios.faint
    Row(
        modifier.height(26.dp).then(if (count > 1) Modifier.clearAndSetSemantics {
            // current is zero-based, so index 2 of 5 is announced as "Page 3 of 5".
            stateDescription = "Page ${current + 1} of $count"
            // The range spans 0 to count - 1, and count - 2 steps make every page a discrete
            // value. For example, 5 pages give range 0..4 with 3 steps, allowing 0, 1, 2, 3 and 4.
            progressBarRangeInfo = ProgressBarRangeInfo(
                current = current.toFloat(),
                range = 0f..(count - 1).toFloat(),
                steps = maxOf(0, count - 2),
            )
            // The requested value is rounded to the nearest page, so 2.6 becomes page 3. Returning
            // true reports the action as handled.
            setProgress { target ->
                onPage(Math.round(target))
                true
            }
        } else Modifier.clearAndSetSemantics {}),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With zero or one page no dots are drawn, but the row still reserves its 26dp height.
        if (count > 1) {
            repeat(count) { i ->
                val source = remember { MutableInteractionSource() }
                // The 16 by 26dp tap area is larger than the visible 7dp dot.
                Box(
                    Modifier.size(16.dp, 26.dp).clickable(source, null) { onPage(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier.size(7.dp).clip(CircleShape)
                            .background(if (i == current) crystal.text else faint),
                    )
                }
            }
        }
    }
}
