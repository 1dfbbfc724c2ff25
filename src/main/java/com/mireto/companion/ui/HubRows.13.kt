/*
 * Renders the answer area for a pending question on a hub task row and turns button taps into
 * calls on the hub model. HubQuestionBody reads the form from MacTaskHub.questionForm and picks
 * one of four button layouts by its kind and allowText flag. answerLater builds each send or skip
 * action, passing the task and question ids, the chosen values and a sent label to
 * hub.answerLater. When the row reports a sent answer, only the title and that label are drawn.
 * Multi-select taps go to hub.pick under a key from pickKey, and the row's picked list then drives
 * both the chip looks and the Send button.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.HubQuestion
import com.mireto.companion.remote.HubTask
import com.mireto.companion.remote.HubTaskRowModel
import com.mireto.companion.remote.MacHubModel
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.theme.LocalCrystal

// Body of a question row: the title and message text, the detail block, and
// the answer buttons chosen by the question's form kind.
@Composable
internal fun HubQuestionBody(question: HubQuestion, row: HubTaskRowModel, handlers: HubHandlers) {
    val p = LocalCrystal.current
    val colors = hubColors()
    val hub = handlers.hub
    val task = row.task
    val form = MacTaskHub.questionForm(question)
    // The message stands in for an empty title; if both are empty no heading is drawn.
    val title = question.title.ifEmpty { question.message }
    if (title.isNotEmpty()) {
        Text(title, color = p.text, fontSize = hs(14f), maxLines = 4, overflow = TextOverflow.Ellipsis)
    }
    // Once an answer has been sent, only its label is shown.
    val sent = row.sent
    // Returning here hides the message, the detail and every button, so a question that has been
    // answered cannot be answered again from this row.
    if (sent != null) {
        Shimmer(L(sent), p.secondary, size = 13f)
        return
    }
    // The message is skipped when it already served as the title, so the same text is not shown
    // twice.
    if (question.message.isNotEmpty() && question.message != title) {
        Text(question.message, color = p.secondary, fontSize = hs(13f), maxLines = 6,
            overflow = TextOverflow.Ellipsis)
    }
    if (question.detail.isNotEmpty()) {
        Text(
            question.detail,
            Modifier.fillMaxWidth()
                .background(colors.detailFill, RoundedCornerShape(10.dp))
                .border(1.dp, colors.detailStroke, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = p.text.copy(alpha = 0.85f), fontSize = hs(11.5f), fontFamily = codeFont,
            maxLines = 8, overflow = TextOverflow.Ellipsis,
        )
    }
    // Only the "answer" busy state disables the buttons; any other busy value leaves them enabled.
    val busy = row.busy == "answer"
    // Opens the free-text answer sheet rather than sending a value directly.
    val answer = { handlers.answerSheet(task, question) }

    when {
        // For an approval, Allow once sends the values from approvalAllowValues, while Decline is
        // a skip whose null values become an empty list.
        form.kind == MacTaskHub.QuestionForm.APPROVAL -> HubFlow(
            listOf(
                ButtonSpec(L("Allow once"), Look.PRIMARY, enabled = !busy,
                    onClick = answerLater(hub, task, question, MacTaskHub.approvalAllowValues(question), false, form)),
                ButtonSpec(L("Decline"), Look.QUIET, enabled = !busy,
                    onClick = answerLater(hub, task, question, null, true, form)),
            ),
        )
        // For a choice without free text, each option button sends just its own value as a
        // one-item list, followed by a separate skip button.
        form.kind == MacTaskHub.QuestionForm.CHOICE && !form.allowText -> HubFlow(
            question.options.map { option ->
                ButtonSpec(option.label, Look.QUIET, enabled = !busy,
                    onClick = answerLater(hub, task, question, listOf(option.value), false, form))
            },
            ButtonSpec(L("Skip this question"), Look.MUTED, !busy, true,
                onClick = answerLater(hub, task, question, null, true, form)),
        )
        form.kind == MacTaskHub.QuestionForm.MULTI -> {
            // The key ties picks to this task and question, and row.picked reflects them on the
            // next recomposition.
            val key = MacTaskHub.pickKey(task.id, question.id)
            HubFlow(question.options.map { option ->
                ButtonSpec(option.label,
                    if (option.value in row.picked) Look.PICKED else Look.QUIET,
                    enabled = !busy,
                    onClick = { hub.pick(key, option.value) })
            })
            HubFlow(buildList {
                // Send stays disabled until something is picked, so an empty multi answer can only
                // go out as a skip.
                add(ButtonSpec(L("Send"), Look.PRIMARY,
                    enabled = !busy && row.picked.isNotEmpty(),
                    onClick = answerLater(hub, task, question, row.picked, false, form)))
                if (form.allowText) {
                    add(ButtonSpec(L("Type an answer…"), Look.QUIET, enabled = !busy, onClick = answer))
                }
                add(ButtonSpec(L("Skip"), Look.QUIET, enabled = !busy,
                    onClick = answerLater(hub, task, question, null, true, form)))
            })
        }
        else -> {
            // This branch covers a choice that allows text and any other form kind; option buttons
            // appear only for CHOICE, while typing and skipping are always offered.
            if (form.kind == MacTaskHub.QuestionForm.CHOICE) {
                HubFlow(question.options.map { option ->
                    ButtonSpec(option.label, Look.QUIET, enabled = !busy,
                        onClick = answerLater(hub, task, question, listOf(option.value), false, form))
                })
            }
            HubFlow(listOf(
                ButtonSpec(L("Type an answer…"), Look.PRIMARY, enabled = !busy, onClick = answer),
                ButtonSpec(L("Skip"), Look.QUIET, enabled = !busy,
                    onClick = answerLater(hub, task, question, null, true, form)),
            ))
        }
    }
}

/** Builds the button action that hands an answer (or a skip) to the hub model. */
private fun answerLater(
    hub: MacHubModel,
    task: HubTask,
    question: HubQuestion,
    values: List<String>?,
    skip: Boolean,
    form: MacTaskHub.Form,
) =
    {
        // values == null sends an empty answer list.
        hub.answerLater(task.id, question.id, values ?: emptyList(), null, skip,
            MacTaskHub.sentLabel(form.kind, skip))
        Unit
    }
