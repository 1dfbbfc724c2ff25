/*
 * Draws one task of the Mac task hub as a row that can open and close, and the content under that
 * row. HubTaskRow works out flags from the task's state string ("needs", "running", "waiting",
 * "done", "failed", "stopped") and from the HubTaskRowModel. It hands a header lambda and a body
 * lambda to HubBox, and the body lambda calls HubTaskRowBody with those flags as parameters.
 * Tapping the header calls hub.toggle with the row key and the opposite of the current open value.
 * The Start now and Stop buttons go through MacHubModel.taskAction with an action name and an
 * error message. While model.busy is non-null, both of those buttons are disabled.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.HubDeliverable
import com.mireto.companion.remote.HubTask
import com.mireto.companion.remote.HubTaskRowModel
import com.mireto.companion.remote.MacHubModel
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.theme.Crystal
import com.mireto.companion.theme.LocalCrystal

/** One task of the hub: a box whose header names the task with its status (a WORKING shimmer
 *  while an open row runs) and the time it has taken, and whose body is [HubTaskRowBody]. A tap on
 *  the header opens or closes the row. */
@Composable
fun HubTaskRow(row: HubTaskRowModel, handlers: HubHandlers) {
    val crystal = LocalCrystal.current
    val colors = hubColors()
    val task = row.task
    val hub = handlers.hub
    // A task that needs the user drives three things: the NEEDS tone, the amber status colour, and
    // the waitingOnYou branch of the body.
    val needs = task.state == "needs"
    val running = task.state == "running"
    val status = row.statusLine
    // The step text is used here only to pick the header layout. A collapsed running task with an
    // empty step shows its title alone, because inlineStatus becomes false.
    val step = MacTaskHub.step(task)
    // A collapsed row shows title + status inline, unless it is running with no step text yet.
    val inlineStatus = !row.open && (!running || step.isNotEmpty())
    val deliverables = task.deliverables ?: emptyList()
    // With row.filesBelow the files are shown under the row, not folded into it.
    val hasDeliverables = deliverables.isNotEmpty() && !row.filesBelow
    // Waiting rows never show the clock; others once there is a time to show.
    val showElapsed = task.state != "waiting" && MacTaskHub.elapsedMs(task, MacTaskHub.now) != null
    // A non-empty session id is what adds the Open chat button. It also forces the action bar to
    // show in the body.
    val canOpenChat = task.sessionId.isNotEmpty()
    val canStop = task.isOpen
    // The tone checks needs before flash, so a flashing row that needs the user still gets
    // Tone.NEEDS. The clock gets a function of the current time rather than a fixed elapsed value,
    // and is null when showElapsed is false.
    HubBox(
        tone = when {
            needs -> Tone.NEEDS
            row.flash -> Tone.FLASH
            else -> Tone.QUIET
        },
        mark = task.state,
        open = row.open,
        label = "${task.title}, $status",
        onToggle = { hub.toggle(row.rowKey, !row.open) },
        clock = if (showElapsed) ({ HubClock({ t -> MacTaskHub.elapsedMs(task, t) }, task.isOpen) }) else null,
        header = {
            if (inlineStatus) {
                // The title is capped at 200dp so the status gets the remaining width.
                Text(
                    text = task.title,
                    modifier = Modifier.widthIn(max = 200.dp).weight(1f, fill = false),
                    color = crystal.text,
                    fontSize = hs(14f),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Fixed 8dp gap between the capped title and the status. Neither Text fills its
                // weight, so short text leaves the rest of the row empty.
                Spacer(Modifier.width(8.dp))
                // The status is amber only for tasks that need the user. Otherwise it uses the
                // secondary colour.
                Text(
                    text = status,
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (needs) colors.amber else crystal.secondary,
                    fontSize = hs(13f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            } else {
                // This branch covers open rows and collapsed running rows that have no step text.
                // The title stands alone, with at most the WORKING shimmer after it.
                Text(
                    text = task.title,
                    modifier = Modifier.weight(1f, fill = false),
                    color = crystal.text,
                    fontSize = hs(14f),
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The shimmer needs both running and open. A collapsed running row with an empty
                // step therefore shows only its title, with no status at all.
                if (running && row.open) {
                    Spacer(Modifier.width(8.dp))
                    Shimmer(
                        text = "WORKING",
                        color = crystal.secondary,
                        size = 10f,
                        weight = FontWeight.Medium,
                        letterSpacing = 2.2.sp,
                    )
                }
            }
        },
        body = {
            HubTaskRowBody(
                model = row,
                showActions = canOpenChat || task.state == "waiting" || canStop,
                colors = colors,
                canOpenChat = canOpenChat,
                task = task,
                handlers = handlers,
                hasDeliverables = hasDeliverables,
                waitingOnYou = needs,
                crystal = crystal,
                hubModel = hub,
                summary = status,
                streaming = running,
                answerText = task.result,
                deliverables = deliverables,
                canStop = canStop,
            )
        },
    )
}

// Content of a task row inside its hub box: the details of an open row with its buttons,
// or just the deliverables of a closed one.
@Composable
internal fun ColumnScope.HubTaskRowBody(
    model: HubTaskRowModel,
    showActions: Boolean,
    colors: HubColors,
    canOpenChat: Boolean,
    task: HubTask,
    handlers: HubHandlers,
    hasDeliverables: Boolean,
    waitingOnYou: Boolean,
    crystal: Crystal,
    hubModel: MacHubModel,
    summary: String,
    streaming: Boolean,
    answerText: String,
    deliverables: List<HubDeliverable>,
    canStop: Boolean
) {
    // One horizontal inset is shared by the open details, the action bar and the collapsed
    // deliverables, so all three line up.
    val inset = Modifier.padding(start = 36.dp, end = 12.dp)
    // A collapsed row shows only its deliverables, and only when hasDeliverables is true, which
    // the caller sets to false when row.filesBelow is set.
    if (model.open) {
        Column(
            modifier = inset.padding(top = 0.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Copying the question into a local val lets the null check below smart-cast it for
            // HubQuestionBody.
            val question = task.question
            // The body has three cases in a fixed order: a question to answer, a plain waiting
            // note, or the task's progress or result.
            if (waitingOnYou && question != null) {
                HubQuestionBody(question, model, handlers)
            } else if (waitingOnYou) {
                Text(
                    L("It is waiting for you in its chat."),
                    color = crystal.secondary,
                    fontSize = hs(13f)
                )
            } else {
                // A stopped task only counts as finished when it left a result.
                val finished = task.state == "done" || task.state == "failed" ||
                    (task.state == "stopped" && task.result.isNotEmpty())
                // A finished task with a result shows it through HubAnswer, keyed by rowKey with
                // the wholeAnswer flag. Example: state "stopped" with an empty result is not
                // finished, so it falls to the in-progress branch instead.
                if (finished && task.result.isNotEmpty()) {
                    HubAnswer(task.result, model.rowKey, model.wholeAnswer, hubModel)
                } else if (finished) {
                    // A done or failed task with no result shows only its status line.
                    Text(summary, color = crystal.secondary, fontSize = hs(13f))
                } else {
                    // The request is skipped when MacTaskHub.repeatsText judges it to repeat the
                    // title. When shown, it is cut at three lines.
                    if (task.request.isNotEmpty() && !MacTaskHub.repeatsText(task.request, task.title)) {
                        Text(
                            task.request,
                            color = crystal.secondary,
                            fontSize = hs(13f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 3
                        )
                    }
                    // While running with no answer text yet, the status line shimmers. Once any
                    // answer text arrives, it switches to plain text in the main colour.
                    if (streaming && answerText.isEmpty()) {
                        Shimmer(summary, crystal.text, 13f, maxLines = 2)
                    } else {
                        Text(
                            summary,
                            color = if (streaming) crystal.text else crystal.secondary,
                            fontSize = hs(13f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2
                        )
                    }
                }
            }
            // Open rows list the full deliverables here whatever filesBelow says. Only the
            // collapsed branch checks hasDeliverables.
            if (deliverables.isNotEmpty()) {
                HubDeliverables(deliverables, model, handlers)
            }
            val chatLink = if (!canOpenChat && task.sessionId.isNotEmpty()) openLink(task.sessionId, handlers) else null
            // The answer from showsSteps decides whether a Steps button appears, either here or in
            // the action bar.
            val showsSteps = MacTaskHub.showsSteps(task)
            // With no action bar, Steps becomes a small muted button inside the details column.
            // The list is empty when the task has no steps to show.
            if (!showActions) {
                val stepButtons: List<ButtonSpec> = if (showsSteps) {
                    listOf(
                        ButtonSpec(
                            title = L("Steps"),
                            look = Look.MUTED,
                            small = true,
                            spoken = "Show its steps",
                            onClick = { handlers.steps(task) }
                        )
                    )
                } else {
                    emptyList()
                }
                HubFlow(stepButtons, chatLink)
            }
        }
        // The action bar sits outside the details column, under a 1dp rule that spans the full
        // width.
        if (showActions) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(colors.rule))
            // A non-null busy value means an action is in progress. It disables Start now and
            // Stop, and its value ("start" or "stop") picks the progress title.
            val idle = model.busy == null
            val buttons = buildList {
                if (canOpenChat) {
                    add(
                        ButtonSpec(
                            title = L("Open chat"),
                            look = Look.QUIET,
                            symbol = Icons.Outlined.NorthEast,
                            onClick = { handlers.openChat(task.sessionId) }
                        )
                    )
                }
                // This is the same showsSteps check as above, but here it adds a full-size quiet
                // Steps button.
                if (MacTaskHub.showsSteps(task)) {
                    add(
                        ButtonSpec(
                            title = L("Steps"),
                            look = Look.QUIET,
                            spoken = "Show its steps",
                            onClick = { handlers.steps(task) }
                        )
                    )
                }
                // Only waiting tasks offer Start now. The title switches to "Starting…" while busy
                // is "start".
                if (task.state == "waiting") {
                    add(
                        ButtonSpec(
                            title = L(if (model.busy == "start") "Starting\u2026" else "Start now"),
                            look = Look.QUIET,
                            enabled = idle,
                            onClick = { startTaskNow(hubModel, task) }
                        )
                    )
                }
                // Stop uses the danger look. Its title switches to "Stopping…" while busy is
                // "stop".
                if (canStop) {
                    add(
                        ButtonSpec(
                            title = L(if (model.busy == "stop") "Stopping\u2026" else "Stop"),
                            look = Look.DANGER,
                            enabled = idle,
                            onClick = { stopTask(hubModel, task) }
                        )
                    )
                }
            }
            // The buttons are laid out with the same inset plus 8dp above and below.
            HubFlow(
                buttons,
                if (!canOpenChat && task.sessionId.isNotEmpty()) openLink(task.sessionId, handlers) else null,
                inset.padding(top = 8.dp, bottom = 8.dp)
            )
        }
    } else if (hasDeliverables) {
        // Deliverables of a collapsed row get only a bottom margin under the header.
        Box(inset.padding(bottom = 8.dp)) {
            HubDeliverables(deliverables, model, handlers)
        }
    }
}

/**
 * Asks the hub model to run the task now with the "start_now" action. The message is what the
 * model is given to use if the action fails.
 */
private fun startTaskNow(model: MacHubModel, task: HubTask) {
    model.taskAction(task.id, "start_now", "Couldn't start it.")
}

/**
 * Asks the hub model to stop the task with the "stop" action, together with its failure message.
 */
private fun stopTask(model: MacHubModel, task: HubTask) {
    model.taskAction(task.id, "stop", "Couldn't stop it.")
}
