/*
 * Builds the lower, animated controls of a question card: an optional note field, a short
 * explanation line, the action buttons and a tell link. It has two layouts. Permission requests
 * get Deny, an optional "Allow for this chat" and Allow, or Back and Send while telling. Other
 * questions get cancel and submit. Each permission answer goes through reply, which records a tag
 * in chosenState so the matching button shows busy once locked. tell and onNoteTellChanged keep
 * tellingState and fieldFocusState in step with the note field's focus; all state lives in
 * MutableState holders passed in by the caller.
 */
package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.AgentQuestion
import com.mireto.companion.remote.QuestionOption
import com.mireto.companion.theme.Crystal

// Animated part of the card: the note field, the tell link and the action buttons.
@Composable
private fun AnimatedVisibilityScope.QuestionCardControls(
    isPermission: Boolean,
    question: AgentQuestion,
    agentName: String,
    noteState: MutableState<String>,
    focusRequester: FocusRequester,
    onTellChange: (Boolean) -> Unit,
    locked: Boolean,
    isSubagent: Boolean,
    subject: String,
    crystal: Crystal,
    tellingState: MutableState<Boolean>,
    focusManager: FocusManager,
    selectionState: MutableState<List<String>>,
    fieldFocusState: MutableState<Boolean>,
    chosenState: MutableState<String?>,
    note: String,
    onReply: (Boolean, String, List<String>) -> Unit,
    enabled: Boolean,
    chatOption: QuestionOption?,
    allowOption: QuestionOption?,
) {
    Column {
        // The note field shows for a permission request only when its mode is not "select" and
        // telling is on. For any other question it shows whenever showsInput is set. For example,
        // a "select" permission never shows the field.
        if ((if (isPermission) question.mode != "select" else question.showsInput) &&
            (!isPermission || tellingState.value)
        ) {
            Spacer(Modifier.height(12.dp))
            // A permission request always asks what the agent should do instead. Otherwise, once
            // an option is picked, the field becomes an optional note; with nothing picked, the
            // question's own placeholder is used.
            val placeholder = if (isPermission) {
                fill(L("Tell %@ what to do instead"), agentName)
            } else if (question.showsOptions && selectionState.value.isNotEmpty()) {
                L("Add a note\u2026")
            } else {
                question.placeholder
            }
            QuestionInput(
                noteState.value,
                { noteState.value = it },
                placeholder,
                focusRequester,
                { onNoteTellChanged(onTellChange, fieldFocusState, it) },
            )
        }
        Spacer(Modifier.height(12.dp))
        // While locked, the button that was used (or "submit") stays highlighted.
        val highlighted = if (locked) chosenState.value ?: "submit" else null
        if (isPermission) {
            // This wording changes only the explanation line and the Send label, so subagent and
            // agent requests read differently.
            val who = if (isSubagent) "The subagent" else "The agent"
            Text(
                if (tellingState.value) {
                    "$who skips this $subject and reads your note."
                } else {
                    "Deny skips this one $subject. $who keeps working."
                },
                color = crystal.secondary,
                fontSize = 12.sp,
                lineHeight = 14.33.sp,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Telling mode swaps the whole row: Back leaves the note open-ended, and Send
                // answers with the note.
                if (tellingState.value) {
                    MacCardButton(
                        L("Back"),
                        { tell(tellingState, focusManager, fieldFocusState, false) },
                        Modifier.weight(1f),
                        interactive = !locked,
                    )
                    MacCardButton(
                        L("Send to " + if (isSubagent) "subagent" else "agent"),
                        {
                            // The click repeats the empty-note check that already disables the
                            // button. A send always accepts, carries the note and no option
                            // values, and tags itself "send".
                            if (note.isNotEmpty()) {
                                questionCardResign(focusManager, fieldFocusState)
                                reply(locked, onReply, chosenState, true, note, emptyList(), "send")
                            }
                        },
                        Modifier.weight(2f),
                        primary = true,
                        tint = AllowFill,
                        weight = FontWeight.SemiBold,
                        enabled = enabled && note.isNotEmpty(),
                        disabledAlpha = 0.35f,
                        busy = highlighted == "send",
                        interactive = !locked,
                    )
                } else {
                    // An empty cancelLabel falls back to "Deny". Denying replies not accepted,
                    // with an empty note and no values.
                    MacCardButton(
                        question.cancelLabel.ifEmpty { "Deny" },
                        { reply(locked, onReply, chosenState, false, "", emptyList(), "deny") },
                        Modifier.weight(1f),
                        enabled = enabled,
                        disabledAlpha = 0.35f,
                        busy = highlighted == "deny",
                        interactive = !locked,
                    )
                    // This button appears only when a chat-scoped option exists. It has no weight,
                    // so it sizes to its content between the two weighted buttons, and it sends
                    // that option's value.
                    chatOption?.let {
                        MacCardButton(
                            L("Allow for this chat"),
                            { reply(locked, onReply, chosenState, true, "", listOf(it.value), "chat") },
                            enabled = enabled,
                            disabledAlpha = 0.35f,
                            busy = highlighted == "chat",
                            interactive = !locked,
                            padding = 12.dp,
                            hint = it.label,
                        )
                    }
                    MacCardButton(
                        L("Allow"),
                        {
                            // Allow is disabled when allowOption is null, and the click checks
                            // again. Its tag "submit" matches the fallback highlight, so Allow
                            // also shows busy if no tag was recorded.
                            if (allowOption != null) {
                                reply(locked, onReply, chosenState, true, "", listOf(allowOption.value), "submit")
                            }
                        },
                        Modifier.weight(1f),
                        primary = true,
                        tint = AllowFill,
                        weight = FontWeight.SemiBold,
                        enabled = enabled && allowOption != null,
                        disabledAlpha = 0.35f,
                        busy = highlighted == "submit",
                        interactive = !locked,
                    )
                }
            }
            // The tell link is hidden in "select" mode and while the note is already open.
            if (question.mode != "select" && !tellingState.value) {
                Spacer(Modifier.height(4.dp))
                TellLink(
                    fill(L("Tell %@ what to do instead"), agentName),
                    !locked,
                    { tell(tellingState, focusManager, fieldFocusState, true) },
                )
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // This cancel calls onReply directly instead of going through reply, so it records
                // no tag and has no busy state.
                MacCardButton(
                    question.cancelLabel,
                    { onReply(false, "", emptyList()) },
                    Modifier.weight(1f),
                    enabled = enabled,
                    disabledAlpha = 0.35f,
                    interactive = !locked,
                )
                // Submit is enabled when any option is selected, the note is non-empty, or the
                // question allows an empty answer. Busy relies on the locked fallback to "submit"
                // for its highlight.
                MacCardButton(
                    question.submitLabel,
                    { questionCardSubmit(onReply, note, question, focusManager, fieldFocusState, selectionState) },
                    Modifier.weight(2f),
                    primary = true,
                    weight = FontWeight.SemiBold,
                    enabled = enabled &&
                        (selectionState.value.isNotEmpty() || note.isNotEmpty() || question.allowsEmpty),
                    disabledAlpha = 0.35f,
                    busy = highlighted == "submit",
                    interactive = !locked,
                )
            }
        }
    }
}

// Sends one answer unless one is already on its way, noting which button sent it ([tag]) so that
// button stays highlighted.
private fun reply(
    locked: Boolean,
    onReply: (Boolean, String, List<String>) -> Unit,
    chosenState: MutableState<String?>,
    accepted: Boolean,
    note: String,
    values: List<String>,
    tag: String,
) {
    // The buttons are also made non-interactive while locked, but this guard still stops a second
    // answer if a click gets through. The tag is stored before onReply runs, so the highlight is
    // already in place when the caller locks the card.
    if (locked) return
    chosenState.value = tag
    onReply(accepted, note, values)
}

// Opens or closes the "tell the agent what to do instead" note; closing drops the field's focus.
private fun tell(
    tellingState: MutableState<Boolean>,
    focusManager: FocusManager,
    fieldFocusState: MutableState<Boolean>,
    on: Boolean,
) {
    // Opening only flips the state; closing also drops the field's focus so the note field stops
    // holding it.
    tellingState.value = on
    if (!on) questionCardResign(focusManager, fieldFocusState)
}

// Notes whether the note field holds the focus and reports it as typing.
private fun onNoteTellChanged(
    onTellChange: (Boolean) -> Unit,
    fieldFocusState: MutableState<Boolean>,
    focused: Boolean,
) {
    // Focus is recorded first, so fieldFocusState already matches by the time onTellChange reports
    // the change.
    fieldFocusState.value = focused
    onTellChange(focused)
}
