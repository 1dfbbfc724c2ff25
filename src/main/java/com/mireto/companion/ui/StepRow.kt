/*
 * Draws one tappable flow step line inside a turn and sends taps to whatever opener the
 * surrounding composition provides; by default that opener ignores them. The step's JSON status
 * decides whether the orb animates and the title shimmers, and whether the title turns red with a
 * status word after it. The same title and status form the single spoken description.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.OrbState
import com.mireto.companion.remote.StepContent
import com.mireto.companion.theme.LocalCrystal
import org.json.JSONObject

/** Opens a flow step's detail; the transcript provides it, elsewhere a tap does nothing. */
val LocalOpenStep = staticCompositionLocalOf<(JSONObject) -> Unit> { {} }

/**
 * One flow step of a turn: its orb, the step headline shimmering while the step runs in a live
 * turn, the status word once it has stopped short, and a chevron. A tap opens the step's detail
 * through [LocalOpenStep].
 */
@Composable
fun StepRow(part: JSONObject, live: Boolean) {
    val c = LocalCrystal.current
    val open = LocalOpenStep.current
    val status = part.optString("flowRunStatus")
    // A step counts as running only inside a live turn, so a stored "running" status in a finished
    // turn shows a still, dimmed orb.
    val running = live && (status == "running" || status == "input-streaming")
    // "failed", "error" and "denied" all count as failed. Any other status shows no status word,
    // including the empty string optString returns when the field is missing.
    val failed = status == "failed" || status == "error" || status == "denied"
    val title = StepContent.stepTitle(part)
    // Created once and passed to clickable with a null indication, so a tap draws no ripple.
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier
            .fillMaxWidth()
            .height(32.dp)
            .clickable(interaction, null) { open(part) }
            .clearAndSetSemantics {
                // Replaces the children's semantics with one button node. It reads the title and
                // status title joined by a comma, and its click action opens the step and reports
                // it as handled.
                contentDescription = "$title, ${StepContent.stepStatusTitle(status)}"
                role = Role.Button
                onClick("Shows the step") { open(part); true }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(20.dp), contentAlignment = Alignment.Center) {
            // The orb is dimmed whenever the step is not running, finished or not.
            ThinkingOrb(OrbState.forStep(part), running, Modifier.requiredSize(20.dp), dimmed = !running)
        }
        Spacer(Modifier.width(6.dp))
        // A weight with fill false lets the title shrink to make room for the status word and
        // chevron but not stretch, so the chevron stays right after the text.
        ShimmerText(title, shimmer = running, modifier = Modifier.weight(1f, false), color = if (failed) c.red else c.text)
        if (failed) {
            Text(
                StepContent.stepStatusTitle(status), color = c.secondary, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 6.dp),
            )
        }
        StepChevron(Modifier.padding(start = 6.dp))
    }
}
