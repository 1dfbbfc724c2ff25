/*
 * Renders an agent plan as a vertical checklist, reading theme colors from LocalCrystal and
 * mapping each PlanView.Status to an icon, a tint, a label color, a font weight and a text
 * decoration. Each row is exposed to accessibility services as a single node whose description
 * joins a status word with the step text.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.RadioButtonChecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.PlanView
import com.mireto.companion.theme.LocalCrystal

// Lists each plan step with a status icon and a colored, optionally
// struck-through label.
@Composable
fun PlanChecklist(plan: PlanView) {
    // The theme palette is read once and shared by every row, with c.secondary and c.text also
    // supplying the faded variants below.
    val c = LocalCrystal.current

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        plan.steps.forEach { step ->
            val (icon, tint) = when (step.status) {
                PlanView.Status.Completed ->
                    Icons.Outlined.CheckCircle to c.green
                PlanView.Status.InProgress ->
                    Icons.Outlined.RadioButtonChecked to c.blue
                PlanView.Status.Pending ->
                    Icons.Outlined.Circle to c.secondary.copy(alpha = c.secondary.alpha * 0.6f)
            }

            val statusWord = when (step.status) {
                PlanView.Status.Completed -> "Done"
                PlanView.Status.InProgress -> "In progress"
                PlanView.Status.Pending -> "To do"
            }
            // The status word goes through L before the colon and is followed by the raw step
            // text.
            val stepA11y = "${L(statusWord)}: ${step.step}"
            // clearAndSetSemantics replaces the children's semantics, so screen readers announce
            // only stepA11y for the row instead of the icon and the text separately. This is also
            // why the Icon below passes a null contentDescription.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 1.dp)
                    .clearAndSetSemantics { contentDescription = stepA11y },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The fixed 14 by 20 dp slot keeps the icons in one column. Its 20 dp height
                // matches the label's minimum height, so with Alignment.Top the icon centers on
                // the first line of text.
                Box(
                    modifier = Modifier
                        .width(14.dp)
                        .height(20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // requiredSize keeps the icon at 13 dp even if the parent's constraints say
                    // otherwise.
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = tint,
                        modifier = Modifier.requiredSize(13.dp),
                    )
                }
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the label all the width left after the 14 dp slot and the 8 dp
                // spacer, so a long step wraps instead of widening the row.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 20.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text = step.step,
                        color = when (step.status) {
                            PlanView.Status.Completed -> c.secondary
                            PlanView.Status.InProgress -> c.text
                            // Pending text keeps 80% of the text color's alpha, so an alpha of 1.0
                            // becomes 0.8.
                            PlanView.Status.Pending ->
                                c.text.copy(alpha = c.text.alpha * 0.8f)
                        },
                        fontSize = 14.sp,
                        fontWeight = if (step.status == PlanView.Status.InProgress)
                            FontWeight.Medium else FontWeight.Normal,
                        textDecoration = if (step.status == PlanView.Status.Completed)
                            TextDecoration.LineThrough else null,
                        lineHeight = 19.7.sp,
                    )
                }
            }
        }
    }
}
