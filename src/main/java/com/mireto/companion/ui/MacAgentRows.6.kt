/*
 * Renders one subagent event as a 32dp row, colored from the LocalCrystal theme: a leading mark
 * chosen by the event's mark type, then the headline, the optional name and the optional detail.
 * The event's call object leaves the row only through the open callback, reached from either a tap
 * or the accessibility click action. Neither path exists when call is null. A single spoken label
 * joins the visible texts, so screen readers treat the row as one item.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.OrbState
import com.mireto.companion.remote.SubagentEvent
import com.mireto.companion.theme.LocalCrystal
import org.json.JSONObject

/*
 * Draws a single row for a subagent event: an icon or orb for its mark,
 * a headline, a name and an optional detail line. The row is clickable
 * when a call is attached, so that the caller can open its steps.
 */
@Composable
fun SubagentEventRow(event: SubagentEvent, open: (JSONObject) -> Unit) {
    val crystal = LocalCrystal.current
    val focus = LocalFocusManager.current
    val call = event.call
    // Joins the non-null texts with spaces and drops a leading "· " from the detail, so headline
    // "Ran", name "grep" and detail "· 3 files" read as "Ran grep 3 files".
    val line = listOfNotNull(event.headline, event.name, event.detail?.removePrefix("· ")).joinToString(" ")

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                enabled = call != null,
            ) {
                // Drops focus from whatever element holds it before the steps are opened.
                focus.clearFocus()
                // The click is disabled when call is null, but this check still narrows the type
                // for open.
                if (call != null) open(call)
            }
            .clearAndSetSemantics {
                contentDescription = line
                if (call != null) {
                    role = Role.Button
                    // Returning true reports the action as handled.
                    onClick(label = "Shows the subagent's steps") {
                        open(call)
                        true
                    }
                }
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Symbol names "xmark" and "arrow.counterclockwise" map to their own glyphs, and any other
        // name falls back to a forward arrow; the xmark is drawn at 12dp, the others at 13dp.
        when (val mark = event.mark) {
            SubagentEvent.Mark.Orb ->
                Box(modifier = Modifier.width(20.dp), contentAlignment = Alignment.Center) {
                    // The orb keeps a fixed 20dp size inside the 20dp slot and is running only
                    // while the event is live.
                    ThinkingOrb(
                        state = OrbState.Weaving,
                        running = event.live,
                        modifier = Modifier.requiredSize(20.dp),
                    )
                }
            is SubagentEvent.Mark.Symbol -> SlotMark(
                icon = when (mark.name) {
                    "xmark" -> IosGlyphs.xmark
                    "arrow.counterclockwise" -> Icons.Outlined.Replay
                    else -> Icons.AutoMirrored.Outlined.ArrowForward
                },
                tint = crystal.secondary,
                size = if (mark.name == "xmark") 12.dp else 13.dp,
            )
            // A failed event shows a red xmark at 14.5dp, larger than the 12dp xmark used for a
            // symbol mark.
            SubagentEvent.Mark.Failed ->
                SlotMark(icon = IosGlyphs.xmark, tint = crystal.red, size = 14.5.dp)
        }

        Spacer(Modifier.width(6.dp))
        // The headline shimmers only while the event is both pending and live, and turns red once
        // the event has failed.
        ShimmerText(
            text = event.headline,
            shimmer = event.pending && event.live,
            color = if (event.failed) crystal.red else crystal.text,
        )
        // The name is drawn at 85% of the text color's alpha and ellipsized on one line.
        if (event.name != null) {
            Text(
                text = event.name,
                modifier = Modifier.padding(start = 6.dp),
                color = crystal.text.copy(alpha = crystal.text.alpha * 0.85f),
                fontSize = 14.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // An empty detail is treated as absent, so no padded blank text is laid out.
        val detail = event.detail?.takeIf { it.isNotEmpty() }
        if (detail != null) {
            // A failed detail uses the full secondary color at 12sp; otherwise it is dimmed to 80%
            // alpha at 14sp.
            Text(
                text = detail,
                modifier = Modifier.padding(start = 6.dp),
                color = if (event.failed) crystal.secondary else crystal.secondary.copy(alpha = crystal.secondary.alpha * 0.8f),
                fontSize = if (event.failed) 12.sp else 14.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
