/*
 * Draws one check row by asking MacTaskHub.checkView for its state, lead and elapsed time at a
 * moment held in local state. While the state is "running", a keyed effect refreshes that moment
 * every second so the elapsed clock redraws. The row is built inside HubBox, whose toggle flips
 * the row's open flag through hub.toggle. When open, the body shows a running shimmer, a failure
 * note, the answer or an empty note, then an optional open link.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.HubCheckRowModel
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.theme.LocalCrystal
import kotlinx.coroutines.delay

/**
 * A check row whose clock ticks every second while it runs. Collapsed it shows the lead, title and
 * elapsed time; expanded it shows the answer (or a reading, failed or empty note) and an open link.
 */
@Composable
fun HubCheckRow(row: HubCheckRowModel, handlers: HubHandlers) {
    val crystal = LocalCrystal.current
    val hub = handlers.hub
    // Rereading this value on each tick recomposes the row, so checkView recomputes elapsed time
    // against the new moment.
    var now by remember { mutableDoubleStateOf(MacTaskHub.now) }
    // A null view means the row draws nothing at all.
    val view = MacTaskHub.checkView(row.route, now) ?: return
    // The effect is keyed on rowKey, so a different row restarts the loop rather than reusing it.
    if (view.state == "running") LaunchedEffect(row.rowKey) {
        while (true) { delay(1000); now = MacTaskHub.now }   // runs while live; disposes on settle
    }
    // The "done" state is shown under the "looked" mark; every other state is passed through
    // unchanged.
    HubBox(
        tone = Tone.QUIET,
        mark = if (view.state == "done") "looked" else view.state,
        open = row.open,
        label = "${view.lead} ${row.title}",
        onToggle = remember(hub, row) { { hub.toggle(row.rowKey, !row.open) } },
        clock = view.elapsedMs?.let { elapsed ->
            {
                Text(
                    MacTaskHub.formatElapsed(elapsed), Modifier.padding(end = 8.dp),
                    color = crystal.secondary.copy(alpha = 0.8f),
                    fontSize = hs(12f), fontFamily = codeFont,
                )
            }
        },
        header = {
            Spacer(Modifier.width(0.dp))
            Text(L(view.lead), color = crystal.secondary, fontSize = hs(13f), maxLines = 1)
            Spacer(Modifier.width(5.dp))
            Text(
                row.title,
                Modifier.weight(1f, fill = false),
                color = crystal.text,
                fontSize = hs(14f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        body = {
            if (row.open) {
                Column(
                    Modifier.padding(start = (90 - 54).dp, end = 12.dp, bottom = 12.dp),  // start under the title
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A missing answer becomes empty, so it falls to the "Nothing to show."
                    // branch.
                    val text = row.route.answer ?: ""
                    // Running and failed are checked before the text, so an answer is hidden in
                    // either of those states.
                    when {
                        view.state == "running" -> Shimmer(L("Reading its chat…"), crystal.text, 13f)
                        view.state == "failed" -> Text(
                            L("Couldn't read it just now."), color = crystal.secondary, fontSize = hs(13f),
                        )
                        text.isNotEmpty() -> HubAnswer(text, row.rowKey, row.wholeAnswer, hub)
                        else -> Text(
                            L("Nothing to show."), color = crystal.secondary, fontSize = hs(13f),
                        )
                    }
                    // The open link follows whatever content was chosen, whenever openId is set,
                    // whatever the state.
                    row.openId?.let { HubFlow(emptyList(), openLink(it, handlers)) }
                }
            }
        },
    )
}
