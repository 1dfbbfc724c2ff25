/*
 * Draws the chat composer's text field inside a weighted Box capped at 180dp, which scrolls
 * through composerScroll using the same scroll state, chips and draft. Every edit goes through
 * picker.edit and then onDraftTyped, which reaches the model, the live voice session and
 * latestDraftState. Focus events update model.composerFocused and the caller's isFocused. Text
 * layout results feed lineCount and chips.layout, and the chips overlay draws over the field.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.theme.Crystal
import com.mireto.companion.voice.live.LiveVoiceSession

// The chat message input row: a scrolling, focus-aware text field whose decoration
// shows the mention chips and, while the draft is empty, the placeholder.
@Composable
internal fun RowScope.MessageInput(
    chips: MentionChips,
    draft: TextFieldValue,
    requester: FocusRequester,
    model: AppModel,
    c: Crystal,
    isVoiceSession: Boolean,
    liveVoice: LiveVoiceSession,
    picker: MentionPicker,
    inputEnabled: Boolean,
    isFocused: MutableState<Boolean>,
    latestDraftState: MutableState<TextFieldValue>,
    lineCount: MutableIntState,
    darkSurface: Boolean,
    placeholder: String,
) {
    // Remembered across recompositions and handed to composerScroll along with chips and draft, so
    // scrolling tracks the same text the field lays out.
    val scroll = rememberScrollState()
    // weight(1f) takes the row width left over by siblings. heightIn(max = 180.dp) stops growth,
    // so taller text has to stay within this Box.
    Box(
        Modifier
            .weight(1f)
            .heightIn(max = 180.dp)
            .composerScroll(scroll, chips, draft, 11.dp, 11.dp),
    ) {
        // The field shows only the draft parameter, so a change appears only after the caller
        // passes a new draft back. picker.edit receives the old and new values before
        // onDraftTyped.
        BasicTextField(
            value = draft,
            onValueChange = { it: TextFieldValue ->
                onDraftTyped(model, isVoiceSession, liveVoice, latestDraftState, picker.edit(draft, it))
            },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp)
                    .padding(vertical = 11.dp)
                    .focusRequester(requester)
                    .onFocusChanged {
                        // Set on every focus event, whether or not focus actually changed.
                        model.composerFocused = it.isFocused
                        // isFocused still holds the previous state here. typingInCall therefore
                        // clears only when focus goes from true to false: previous true, new
                        // false, typingInCall true means it becomes false.
                        if (isFocused.value && !it.isFocused && model.typingInCall) {
                            model.typingInCall = false
                        }
                        // Must come after the check above, or the previous state would already be
                        // overwritten.
                        isFocused.value = it.isFocused
                    }.semantics { contentDescription = "Message" },
            enabled = inputEnabled,
            textStyle =
                TextStyle(
                    color = c.text,
                    fontSize = 16.sp,
                    lineHeight = 22.sp,
                ),
            singleLine = false,
            visualTransformation = chips.visual,
            onTextLayout = {
                lineCount.intValue = it.lineCount
                chips.layout = it
            },
            cursorBrush = SolidColor(c.text),
            decorationBox = { inner ->
                Box {
                    // Placeholder, drawn beneath the field while the draft is empty.
                    if (model.draft.isEmpty()) {
                        // Grey shade depends on darkSurface. A single ellipsized line keeps a long
                        // placeholder from growing the field.
                        Text(
                            text = placeholder,
                            color = Color(if (darkSurface) 0xFF8A8A8A else 0xFF8E8E93),
                            fontSize = 16.sp,
                            lineHeight = 22.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }
                    // Drawn after the placeholder, so the chips and inner field sit above it.
                    // Chips gets the raw draft.text, not the visually transformed text.
                    chips.Chips(draft.text, inner)
                }
            },
        )
    }
}
