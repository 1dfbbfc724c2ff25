/*
 * Builds Compose pieces for hub task rows: a button spec that opens a session's chat, an agent
 * answer that caps long markdown until expanded, and a task's file list trimmed to four. Neither
 * expandable view keeps its own state. The answer reads whole and the file list reads
 * row.allDeliverables, and their buttons call hub.toggle or handlers.hub.showAll. The caller must
 * pass the updated values back in before the view changes.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.HubDeliverable
import com.mireto.companion.remote.HubTaskRowModel
import com.mireto.companion.remote.MacHubModel
import com.mireto.companion.remote.MacTaskHub

/** "Open" button that opens the chat of the given session. */
internal fun openLink(sessionId: String, handlers: HubHandlers): ButtonSpec =
    ButtonSpec(
        "Open", Look.MUTED, small = true, symbol = Icons.Outlined.NorthEast, spoken = "Open its chat",
    ) { handlers.openChat(sessionId) }

/**
 * Agent answer with an expand control: answers over 16 lines or 1200 characters are
 * height-capped until expanded, with a Show more/less toggle.
 */
@Composable
internal fun HubAnswer(markdown: String, rowKey: String, whole: Boolean, hub: MacHubModel) {
    // Either limit alone marks the answer long, so ten lines of 150 characters each (about 1500
    // characters) count as long by length even though the line count is under 16.
    val long = markdown.lines().size > 16 || markdown.length > 1200
    Column {
        // While the answer is long and collapsed, its height is capped at 320dp and clipped so the
        // extra text is hidden rather than drawn past the box.
        Box(
            modifier = if (long && !whole) Modifier.heightIn(max = 320.dp).clip(RoundedCornerShape(0.dp)) else Modifier,
        ) {
            Markdown(markdown)
        }
        // Only long answers get the toggle, so short ones never show Show more or Show less.
        if (long) {
            // The toggle passes the negation of whole, stored under a key built from this row's
            // rowKey.
            HubFlow(
                listOf(
                    ButtonSpec(
                        L(if (whole) "Show less" else "Show more"), Look.MUTED, small = true,
                    ) { hub.toggle(MacTaskHub.wholeAnswerKey(rowKey), !whole) },
                ),
                modifier = Modifier.padding(top = 2.dp),
            )
        }
    }
}

/** A task's delivered files: the first four unless all are shown, then a "Show N more" button. */
@Composable
internal fun HubDeliverables(items: List<HubDeliverable>, row: HubTaskRowModel, handlers: HubHandlers) {
    // With seven items and allDeliverables false, four are shown and the button reads "Show 3
    // more". With four or fewer items nothing is cut and no button appears.
    val shown = if (row.allDeliverables) items else items.take(4)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        for (item in shown) {
            HubFileCard(item) { handlers.deliverable(item) }
        }
        if (items.size > shown.size) {
            HubButton(L("Show ${items.size - shown.size} more"), Look.MUTED, small = true) {
                // The list only grows after the row comes back with allDeliverables set.
                handlers.hub.showAll(row.rowKey)
            }
        }
    }
}
