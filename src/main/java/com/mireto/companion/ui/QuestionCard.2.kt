/*
 * Renders a collapsible card for one agent question and keeps its own UI state: selected option
 * ids, custom answer text, the expanded flag, the submitted summary and whether the custom field
 * has focus. All of that state is keyed on question.id, so it starts fresh for each new question.
 * Tapping an option row runs toggle, which applies single- or multiple-choice rules and then may
 * drop focus. The reply path ignores input once the question is answered, and otherwise records a
 * summary before passing the answer to onSubmit. Once answered, the card shows answerLabels as its
 * title and the detail text in place of the options.
 */
package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.AgentQuestion
import com.mireto.companion.remote.QuestionOption
import com.mireto.companion.theme.Crystal

// The body lays out the question title, message, details or option rows inside a scrolling column.
@Composable
internal fun QuestionCard(
    question: AgentQuestion,
    answered: Boolean,
    answerLabels: String,
    crystal: Crystal,
    onSubmit: (Boolean, String, List<String>) -> Unit,
    modifier: Modifier = Modifier
) {
    // Because each remember is keyed on question.id, a new question starts with no selection,
    // empty text and the card expanded.
    val selectedOptionIds = remember(question.id) { mutableStateOf<List<String>>(emptyList()) }
    val customAnswerText = remember(question.id) { mutableStateOf("") }
    val isExpanded = remember(question.id) { mutableStateOf(true) }
    val submittedAnswer = remember(question.id) { mutableStateOf("") }
    val isCustomAnswerFocused = remember(question.id) { mutableStateOf(false) }
    val focusController = LocalFocusManager.current

    // Replies are ignored once the question has been answered.
    fun reply(custom: Boolean, text: String, optionIds: List<String>, summary: String) {
        if (answered) return
        // The summary is stored before onSubmit is called.
        writeText(submittedAnswer, summary)
        onSubmit(custom, text, optionIds)
    }

    // Collapsing the card also drops focus from the custom answer field.
    fun tell(expanded: Boolean) {
        // The body runs only on a real change, so a repeated collapse does not clear focus a
        // second time.
        if (expanded != readFlag(isExpanded)) {
            writeFlag(isExpanded, expanded)
            if (!expanded) {
                resignFocus(focusController, isCustomAnswerFocused)
            }
        }
    }

    fun toggle(option: QuestionOption) {
        val contains = readSelected(selectedOptionIds).contains(option.id)
        // With multiple choice and [a] selected, tapping b gives [a, b] and tapping a gives [].
        // With single choice and [a] selected, tapping b gives [b] and tapping a gives [].
        val updated = if (question.multiple) {
            val current = readSelected(selectedOptionIds)
            if (contains) current - option.id else current + option.id
        } else {
            if (contains) emptyList() else listOf(option.id)
        }
        writeSelected(selectedOptionIds, updated)
        // Focus leaves the custom answer field after every option pick.
        resignFocus(focusController, isCustomAnswerFocused)
    }

    Column(modifier = modifier) {
        AnimatedVisibility(visible = readFlag(isExpanded)) {
            Column {
                Spacer(Modifier.height(12.dp))
                Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // After an answer, the title switches to answerLabels. An empty title
                        // becomes a bare Spacer instead of a Text.
                        val title = if (answered) answerLabels else question.title
                        if (title.isEmpty()) {
                            Spacer(Modifier)
                        } else {
                            Text(
                                title,
                                color = crystal.text,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                                lineHeight = 18.sp
                            )
                        }
                        // The message stays visible after an answer unless it equals answerLabels,
                        // so the same text is not shown twice.
                        if (question.message.isNotEmpty() && (!answered || answerLabels != question.message)) {
                            SettingsNote(question.message)
                        }
                    }
                    // An answered card shows only the optional detail. Option rows appear only
                    // while the question is unanswered and showsOptions is true.
                    if (answered) {
                        if (question.detail.isNotEmpty()) {
                            QuestionDetail(question.detail)
                        }
                    } else if (question.showsOptions) {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            question.options.forEach { option ->
                                val selected = readSelected(selectedOptionIds).contains(option.id)
                                // The click lambda is reused across recompositions until the
                                // selection state, question, focus manager or option changes. The
                                // selected flag above is read fresh on every recomposition.
                                val pickOption = remember(selectedOptionIds, question, focusController, option) {
                                    { toggle(option) }
                                }
                                QuestionOptionRow(
                                    option,
                                    question.multiple,
                                    question.hasPictures,
                                    selected,
                                    pickOption
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * These helpers read and write a MutableState value directly. Writing a new value triggers
 * recomposition of the readers.
 */
private fun readSelected(state: MutableState<List<String>>): List<String> = state.value

private fun writeSelected(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun readText(state: MutableState<String>): String = state.value

private fun writeText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun resignFocus(focusController: FocusManager, isCustomAnswerFocused: MutableState<Boolean>) {
    // clearFocus runs only when the custom answer field is flagged as focused, so focus held
    // elsewhere is left alone.
    if (readFlag(isCustomAnswerFocused)) {
        focusController.clearFocus()
    }
}
