/*
 * Renders a plan's header row and, when open, its detail body, for a row that the caller describes
 * through a MacRow plan kind. The caller owns the open state: this code only reads kind.open and
 * calls toggle, so the row changes only once the caller recomposes it with new values. Header and
 * body are driven by whether a plan is present. With no plan, the row is inert text, with no
 * click, chevron or body. Accessibility collapses the whole header into one node with its own
 * description, state and click action.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.MacRow
import com.mireto.companion.remote.OrbState
import com.mireto.companion.theme.LocalCrystal

// Draws a plan's expandable header row with its status icon and summary text, and, when open,
// its explanation and checklist.
@Composable
fun PlanRow(kind: MacRow.Kind.Plan, toggle: () -> Unit) {
    val crystal = LocalCrystal.current
    val plan = kind.plan
    val title = L(if (kind.pending) "Updating plan" else "Updated plan")
    // Subtitle is hidden while streaming. Otherwise non-null parts are joined, so progressLabel "2
    // of 5" with current step "Write tests" gives "2 of 5 · Write tests", and a null step leaves
    // just "2 of 5".
    val subtitle = if (kind.streaming || plan == null) {
        null
    } else {
        listOfNotNull(plan.progressLabel, plan.current?.step).joinToString(" · ")
    }
    // Gates the click handler, the button semantics and the chevron together, so a row without a
    // plan never looks or acts tappable.
    val expandable = plan != null

    Column(Modifier.fillMaxWidth()) {
        // Passing this remembered source with a null indication keeps the row clickable without
        // drawing a ripple.
        val source = remember { MutableInteractionSource() }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp)
                .clickable(
                    interactionSource = source,
                    indication = null,
                    enabled = expandable,
                    onClick = toggle,
                )
                .clearAndSetSemantics {
                    // Clearing child semantics makes a screen reader announce one merged label,
                    // e.g. "Updated plan, 2 of 5 · Write tests", instead of each text separately.
                    contentDescription = listOfNotNull(title, subtitle)
                        .joinToString(", ")
                    if (expandable) {
                        stateDescription = if (kind.open) "Expanded" else "Collapsed"
                        role = Role.Button
                        // The action label describes the effect of the next tap, and returning
                        // true reports the action as handled.
                        onClick(
                            label = if (kind.open) "Hides the plan" else "Shows the plan",
                        ) {
                            toggle()
                            true
                        }
                    }
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (kind.pending) {
                // The orb is held to 20dp in a 20dp box so the title starts at the same offset
                // while the plan updates.
                Box(Modifier.width(20.dp), contentAlignment = Alignment.Center) {
                    ThinkingOrb(
                        state = OrbState.Weaving,
                        running = true,
                        modifier = Modifier.requiredSize(20.dp),
                    )
                }
            } else {
                SlotMark(Icons.Outlined.Checklist, crystal.secondary)
            }

            Spacer(Modifier.width(6.dp))
            ShimmerText(title, shimmer = kind.pending)
            if (subtitle != null) {
                // A non-filling weight lets a long subtitle shrink and ellipsize rather than push
                // the chevron out. Its alpha is 0.8 of the secondary alpha, e.g. 0.6 becomes 0.48.
                Text(
                    text = subtitle,
                    modifier = Modifier
                        .weight(1f, false)
                        .padding(start = 6.dp),
                    color = crystal.secondary.copy(alpha = crystal.secondary.alpha * 0.8f),
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            if (expandable) {
                StepChevron(
                    modifier = Modifier.padding(start = 6.dp),
                    color = ios.faint,
                    expanded = kind.open,
                )
            }
        }

        // The 26dp start padding equals the 20dp icon slot plus the 6dp spacer, so body text lines
        // up under the title.
        if (kind.open && plan != null) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 26.dp, top = 4.dp, bottom = 6.dp),
            ) {
                plan.explanation?.let {
                    Text(
                        text = it,
                        modifier = Modifier.padding(bottom = 4.dp),
                        color = crystal.secondary,
                        fontSize = 12.sp,
                        lineHeight = 16.3.sp,
                    )
                }
                // The checklist is shown whenever the body is open, whether or not there is an
                // explanation.
                PlanChecklist(plan)
            }
        }
    }
}
