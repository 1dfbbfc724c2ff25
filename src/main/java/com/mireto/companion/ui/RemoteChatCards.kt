/*
 * RemotePlanCard draws a collapsible card for the agent's plan, and it draws nothing when there is
 * no plan, the plan has no steps, or every step is done. The header row shows the plan's progress
 * label and current step, and tapping it flips `open`. `open` is remembered per session, so
 * switching chats folds the card again. `shuttered` is combined with `open` into `shown`, and
 * `shown` drives the chevron, the accessibility state and the animated checklist below the header.
 * While shuttered, the header can't be tapped and the chevron is hidden.
 */
package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.PlanView
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.LocalCrystal

/** The agent's plan above the composer while steps are left: its progress and current step, and
 *  on a tap the whole checklist. [shuttered] keeps it folded. */
@Composable
fun RemotePlanCard(session: RemoteSession, plan: PlanView?, shuttered: Boolean, modifier: Modifier = Modifier) {
    // A plan with every step done, or none, has nothing left to follow.
    if (plan == null || plan.total == 0 || plan.completed == plan.total) return
    val crystal = LocalCrystal.current
    // Folded again whenever the chat changes.
    var open by remember(session.sessionId) { mutableStateOf(false) }
    // Shuttering hides the checklist without clearing `open`, so a card that was open before shows
    // its list again once `shuttered` turns false.
    val shown = open && !shuttered
    // One shape serves both the clip and the border, so the outline follows the same 14 dp corners
    // as the clipped background.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier
            .padding(bottom = 8.dp)
            .clip(shape)
            .background(crystal.raised)
            .border(1.dp, crystal.stroke, shape),
    ) {
        // The whole header row is the tap target; with `shuttered` its clickable is disabled, so
        // `open` cannot change while the card is held folded.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = !shuttered, role = Role.Button) { open = !open }
                .semantics {
                    // Screen readers hear the same progress label that the row shows.
                    contentDescription = plan.progressLabel
                    // This follows `shown`, not `open`, so a shuttered card reads as Collapsed
                    // even when `open` is true.
                    stateDescription = if (shown) "Expanded" else "Collapsed"
                }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.Checklist, null, Modifier.size(15.dp), tint = crystal.secondary)
            Spacer(Modifier.width(8.dp))
            Text(plan.progressLabel, color = crystal.text, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            // With a current step, its text takes the remaining width and ellipsizes; without one,
            // a weighted Spacer takes that width instead, so the chevron stays at the trailing
            // edge in both cases.
            plan.current?.let { step ->
                Text(
                    " · ${step.step}", Modifier.weight(1f), color = crystal.secondary, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            } ?: Spacer(Modifier.weight(1f))
            // The chevron is left out while shuttered, because the row cannot be tapped then.
            if (!shuttered) {
                // The chevron points right when folded and is turned 90 degrees to point down
                // while the checklist is shown.
                Icon(
                    Icons.Outlined.ChevronRight, null,
                    Modifier.size(14.dp).rotate(if (shown) 90f else 0f),
                    tint = crystal.secondary,
                )
            }
        }
        // The checklist animates in and out as `shown` changes, including when `shuttered` alone
        // flips.
        AnimatedVisibility(shown) {
            Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 10.dp)) {
                // The checklist gets the whole plan, while the header shows only its label and
                // current step.
                PlanChecklist(plan)
            }
        }
    }
}
