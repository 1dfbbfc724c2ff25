/*
 * Renders the chat composer's text field and keeps its value, focus, line count and chip layout in
 * shared Compose state. Each edit passes through mentionPicker.edit, then updateDraft writes the
 * result to both draftValue and session.draft, which the placeholder check reads. Focus changes
 * update the focused flag and questionFocus.composerTyping, and call macComposerCall.left when a
 * focused field loses focus. Each text layout result feeds inputLineCount and chips.layout. The
 * small setters each wrap one state write; closeMenuAndRun and restoreDraftSelection both close
 * the menu before doing their work.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.Crystal

@Composable
internal fun RowScope.ComposerInput(
    chips: MentionChips,
    value: TextFieldValue,
    requester: FocusRequester,
    macComposerCall: MacComposerCall?,
    questionFocus: QuestionFocus,
    crystal: Crystal,
    session: RemoteSession,
    mentionPicker: MentionPicker,
    focused: MutableState<Boolean>,
    draftValue: MutableState<TextFieldValue>,
    inputLineCount: MutableIntState,
    dark: Boolean,
    placeholder: String,
    inputEnabled: Boolean,
) {
    // Remembered so the scroll position survives recomposition; composerScroll reads it to scroll
    // the capped box.
    val fieldScrollState = rememberScrollState()
    // The same padding goes on the field and twice into composerScroll, so the scroll math matches
    // the field's real insets; change them together.
    val mentionVerticalPadding = 11.dp

    // weight(1f) takes the row's leftover width, and the 180dp cap makes long drafts scroll rather
    // than grow the row.
    Box(
        modifier = Modifier
            .weight(1f)
            .heightIn(max = 180.dp)
            .composerScroll(fieldScrollState, chips, value, mentionVerticalPadding, mentionVerticalPadding),
        contentAlignment = Alignment.TopStart
    ) {
        // Keyed on macComposerCall and questionFocus only, so a new callback is built when either
        // changes; focused is a MutableState read at call time, so it needs no key.
        val onFocusChanged = remember(macComposerCall, questionFocus) {
            { focusState: FocusState ->
                if (isFocused(focused) && !focusState.isFocused) macComposerCall?.left?.invoke()
                // Must stay after the focus check above: that check reads the state from before
                // this change, so left fires only when a focused field loses focus.
                setFocused(focused, focusState.isFocused)
                questionFocus.composerTyping = focusState.isFocused
            }
        }
        // onValueChange is keyed on value because mentionPicker.edit compares the previous value
        // with next; without value in the key, the lambda would hold a stale previous value.
        BasicTextField(
            value = value,
            onValueChange = remember(session, mentionPicker, value) {
                { next: TextFieldValue -> updateDraft(session, draftValue, mentionPicker.edit(value, next)) }
            },
            enabled = inputEnabled,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(vertical = mentionVerticalPadding)
                .focusRequester(requester)
                .onFocusChanged(onFocusChanged)
                .semantics { contentDescription = "Mac message" },
            textStyle = TextStyle(color = crystal.text, fontSize = 16.sp, lineHeight = 22.sp),
            cursorBrush = SolidColor(crystal.text),
            visualTransformation = chips.visual,
            onTextLayout = remember(chips) {
                { result: TextLayoutResult ->
                    setLineCount(inputLineCount, result.lineCount)
                    // Keyed on chips, so a new chips object gets a fresh callback that stores the
                    // latest layout on it.
                    chips.layout = result
                }
            },
            decorationBox = { inner ->
                Box {
                    // Checks session.draft rather than value.text; the two stay equal only because
                    // updateDraft writes both on every edit.
                    if (session.draft.isEmpty()) {
                        Text(
                            placeholder,
                            color = Color(if (dark) 0xFF8A8A8A else 0xFF8E8E93),
                            fontSize = 16.sp,
                            lineHeight = 22.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // Drawn after the placeholder, so the chips and the inner field sit on top of
                    // it.
                    chips.Chips(value.text, inner)
                }
            }
        )
    }
}

/**
 * The menu is already marked closed when action runs.
 */
private fun closeMenuAndRun(action: () -> Unit, menuExpanded: MutableState<Boolean>) {
    setMenuOpen(menuExpanded, false)
    action()
}

private fun restoreDraftSelection(
    session: RemoteSession, menuExpanded: MutableState<Boolean>,
    draftValue: MutableState<TextFieldValue>, selection: TextRange
) {
    setMenuOpen(menuExpanded, false)
    // Clamps to the current draft, e.g. draft length 5 with a saved selection of 3..9 gives 3..5,
    // so the restored TextFieldValue never points past the text.
    val draftLength = session.draft.length
    // Clamp the saved selection to the current draft length
    val safeSelection = TextRange(
        selection.start.coerceIn(0, draftLength),
        selection.end.coerceIn(0, draftLength)
    )
    // The text is taken from session.draft, so the field shows the draft as it stands now, not as
    // it was when the selection was saved.
    setDraftValue(draftValue, TextFieldValue(text = session.draft, selection = safeSelection))
    // Only raises the session flag; focusing the field itself is left to whatever reads
    // composerFocusWanted.
    session.composerFocusWanted = true
}

private fun isFocused(state: MutableState<Boolean>): Boolean = state.value

private fun setFocused(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Keeps the field's value and the session's draft in step.
private fun updateDraft(session: RemoteSession, state: MutableState<TextFieldValue>, value: TextFieldValue) {
    // The field state is written first, then the session draft gets the same text, so the
    // placeholder check and the field agree.
    state.value = value
    session.draft = value.text
}

/**
 * Stores the line count from the latest layout, e.g. a draft that wraps onto three lines gives 3.
 */
private fun setLineCount(state: MutableIntState, count: Int) {
    state.intValue = count
}

private fun setMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setDraftValue(state: MutableState<TextFieldValue>, value: TextFieldValue) {
    state.value = value
}
