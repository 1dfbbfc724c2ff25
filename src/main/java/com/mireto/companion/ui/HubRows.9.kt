/*
 * Draws one task row of the hub in Compose. HubTaskRow reads the task's state, its deliverables
 * and its pending question from the row model, works out a few flags from them, and passes HubBox
 * a tone, an accessibility label, a toggle action, an optional elapsed clock, and header and body
 * lambdas. The header shows either the title with its status beside it, or the title alone with a
 * WORKING shimmer. The body is one of two things: a composer column with a retry or reply composer
 * (or the folded files), or, for a plain row, folded deliverables behind a reveal. Tapping the row
 * sends hub.toggle the inverse of the open state this composition used.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.HubTaskRowModel
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.theme.LocalCrystal

@Composable
fun HubTaskRow(row: HubTaskRowModel, handlers: HubHandlers) {
    val crystal = LocalCrystal.current
    val colors = hubColors()
    val task = row.task
    // States are matched as literal strings, so any other value, such as "waiting", leaves both
    // needs and running false.
    val needs = task.state == "needs"
    val running = task.state == "running"
    val open = task.isOpen()
    val status = row.statusLine
    // The step text is read once and used in two places: the inlineStatus test and the fallback
    // text in the composer header.
    val step = MacTaskHub.step(task)
    // A collapsed row shows title + status inline, unless it is running with no step text yet.
    val inlineStatus = !row.open && (!running || step.isNotEmpty())

    // A null deliverables list counts as empty, so hasFolded is false and no folded files are
    // drawn.
    val deliverables = task.deliverables ?: emptyList()
    // When row.filesBelow is true, this row never draws the deliverables, even if the task has
    // some.
    val hasFolded = deliverables.isNotEmpty() && !row.filesBelow
    // A needs row with a session but no pending question can only be retried.
    val retryOnly = needs && task.question == null && task.sessionId.isNotEmpty()
    // Retry-only rows and open threads render the composer body.
    val composerRow = retryOnly || open
    // A waiting task never gets a clock. For any other state the clock shows only when elapsedMs
    // returns a non-null value.
    val showElapsed = row.task.state != "waiting" &&
        MacTaskHub.elapsedMs(row.task, MacTaskHub.now) != null
    val hub = handlers.hub

    // Needs rows glow, a fresh success flashes, everything else stays quiet.
    val tone = when {
        // The branches are checked in order, so a needs row that is also flashing still gets the
        // NEEDS tone.
        needs -> Tone.NEEDS
        row.flash -> Tone.FLASH
        else -> Tone.QUIET
    }

    // The label uses the status line even when the status is not drawn inline, so screen readers
    // always hear it.
    val a11yLabel = "${task.title}, $status"

    // The toggle passes !row.open as it was captured when the row was composed, so each tap asks
    // for the opposite of what is on screen.
    HubBox(
        tone = tone,
        state = task.state,
        expanded = row.open,
        a11yLabel = a11yLabel,
        onAction = { hub.toggle(row.rowKey, !row.open) },
        elapsed = if (showElapsed) ({ HubClock({ t -> MacTaskHub.elapsedMs(task, t) }, open) }) else null,
        header = {
            Spacer(Modifier.width(0.dp))
            // Title (width-clamped) followed by the status line; otherwise the title alone,
            // with a WORKING shimmer while an open row is running.
            if (inlineStatus) {
                // The 200dp cap together with weight(fill = false) keeps a long title from pushing
                // the status out of the row. Both texts shorten with an ellipsis.
                Text(
                    text = task.title,
                    modifier = Modifier.widthIn(max = 200.dp).weight(1f, fill = false),
                    color = crystal.text,
                    fontSize = hs(14f),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(8.dp))
                // The status turns amber only for needs rows, so it matches the NEEDS tone of the
                // box.
                Text(
                    text = status,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (needs) colors.amber else crystal.secondary,
                    fontSize = hs(13f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                // A collapsed running row with an empty step also lands in this branch. It shows
                // only the title, because the shimmer below requires row.open.
                Text(
                    text = task.title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = crystal.text,
                    fontSize = hs(14f),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (running && row.open) {
                    Spacer(Modifier.width(8.dp))
                    Shimmer(
                        text = "WORKING",
                        color = crystal.secondary,
                        fontSize = 10f,
                        weight = FontWeight.Medium,
                        letterSpacing = 2.2.sp,
                    )
                }
            }
        },
        body = {
            if (composerRow) {
                // Bordered column: header line, then folded files or the composer.
                Column(Modifier.fillMaxWidth()) {
                    // This header line is drawn for both retry-only rows and open threads, and it
                    // keeps at least the shared row height.
                    Row(
                        Modifier.heightIn(min = HubMetrics.rowHeight).fillMaxWidth().padding(horizontal = HubMetrics.taskHeaderHPad),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The warning glyph appears on every composer row, including open threads
                        // that are not in the needs state.
                        Text(
                            text = "⚠",
                            color = colors.amber,
                            fontSize = hs(12f),
                            modifier = Modifier.semantics {
                                // Retry-only rows announce that the action belongs on the Mac and
                                // are marked as an image. All other composer rows announce that
                                // they need attention and set no role.
                                contentDescription = if (retryOnly) msg("action_in_mac") else msg("hub_needs_attention")
                                if (retryOnly) role = Role.Image
                            },
                        )
                        Spacer(Modifier.width(HubMetrics.gap))
                        Text(
                            task.title,
                            color = crystal.text,
                            fontSize = hs(14f),
                            fontWeight = FontWeight.Medium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // The trailing preview appears only while the task is running or waiting.
                        // If liveLine is null or empty, the plain step text is shown instead.
                        if (running || task.state == "waiting") {
                            // Live thinking preview when there is one, otherwise the current step.
                            if (task.liveLine?.isNotEmpty() == true) Text(
                                "${task.liveStatus ?:
                                    msg("hub_thinking")} ${task.liveLine}",
                                color = crystal.secondary,
                                fontSize = hs(11f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.widthIn(max = HubMetrics.stepMaxWidth).padding(start = 4.dp),
                            )
                            else Text(step, color = colors.textTertiary, fontSize = hs(11f), maxLines = 1)
                            // This gap only exists when a preview is drawn, so the trailing
                            // indicators sit flush against the title otherwise.
                            Spacer(Modifier.width(8.dp))
                        }
                        // Both trailing indicators receive the whole row model, and they come
                        // after the preview in the row.
                        RunningShimmer(row)
                        OpenChevron(row, crystal)
                    }
                    // Folded files take the place of the composer.
                    if (hasFolded) HubDeliverables(
                        task,
                        first = false,
                        onOpenFile = { handlers.onOpenFile(it) },
                        onRevealFile = { handlers.onRevealFile(it) },
                        onOpenPreview = { handlers.onOpenPreview(it) },
                        compact = true,
                    ) else if (retryOnly) RetryComposer(task, onSend = { new ->
                        // Different wording of the same intent = a redefinition: this row is what the
                        // user means by that name now, so it leaves the auto-link pool.
                        val oldDef = task.definition?.trim().orEmpty()
                        val newDef = new.trim()
                        val redefined = oldDef.isNotEmpty() && newDef.isNotEmpty() && oldDef != newDef
                        hub.retry(task.id, new)
                        hub.answeredNotice = msg("needs_answered_retry")
                        if (redefined) {
                            // The retry and the answered notice happen on every send. The unlink
                            // and the new task happen only on a real change of wording. For
                            // example, "build report" changed to "build weekly report" counts as
                            // redefined. "report " against "report" does not, because both are
                            // trimmed first. An empty old definition never counts. The row is
                            // unlinked before the new task is started.
                            hub.taskLinks.unlinkRow(task)
                            handlers.onNewTask(new)
                        }
                    })
                    else ReplyComposer(task, handlers.onAnswerTask)
                }
            } else {
                // Plain task row: folded files sit below the header behind the reveal.
                if (hasFolded) {
                    // A plain row with no folded files leaves the body empty, so only the header
                    // is shown.
                    Column(Modifier.fillMaxWidth()) {
                        // The reveal follows row.open. onConsumed clears the
                        // one-shot reveal for this rowKey so it plays once.
                        HubReveal(row.open) {
                            // Here the handlers are passed through directly, and onConsumed clears
                            // the reveal only for this row's key.
                            HubDeliverables(
                                task, first = false,
                                onOpenFile = handlers.onOpenFile,
                                onRevealFile = handlers.onRevealFile,
                                onOpenPreview = handlers.onOpenPreview,
                                compact = true,
                                onConsumed = { handlers.hub.consumeRevealOnce(row.rowKey) },
                            )
                        }
                    }
                }
            }
        },
    )
}
