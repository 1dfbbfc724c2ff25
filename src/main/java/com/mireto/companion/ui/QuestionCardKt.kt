/*
 * Holds the composables and plain helpers for a question card: a scrollable box showing the
 * question's detail text and a single text field for a typed reply. The field's text and focus
 * live with the caller, which gets edits through onTextChange and focus changes through
 * onFocusChanged. On submit, questionCardSubmit clears focus first, then maps the selected option
 * ids to option values and passes them to onResult. The small getter and setter helpers read and
 * write the MutableState flags that these functions and the card's controls share.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.AgentQuestion
import com.mireto.companion.theme.LocalCrystal

// Top-level functions of QuestionCard.kt for the question detail and input composables and the
// option submit and toggle handlers, with the state helpers they share with the card's controls.

internal fun questionCardOptionIds(state: MutableState<List<String>>): List<String> = state.value

internal fun questionCardFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the value triggers recomposition of any composable that reads this state.
 */
internal fun questionCardSetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Drops the input focus, so the keyboard closes, and notes that the field no longer holds it.
internal fun questionCardResign(manager: FocusManager, state: MutableState<Boolean>) {
    manager.clearFocus()
    state.value = false
}

// 撤下输入焦点，再回传所选选项的值。
internal fun questionCardSubmit(
    onResult: (submitted: Boolean, extra: String, answers: List<String>) -> Unit,
    extra: String,
    answer: AgentQuestion,
    focusManager: FocusManager,
    resigned: MutableState<Boolean>,
    selectedIds: MutableState<List<String>>,
) {
    questionCardResign(focusManager, resigned)
    // Walks answer.options in their own order, not selection order, and drops ids with no matching
    // option. For example, options a→"x", b→"y", c→"z" with selectedIds [c, a] gives ["x", "z"].
    val selected = answer.options
        .filter { it.id in questionCardOptionIds(selectedIds) }
        .map { it.value }
    // Always reports true, even when nothing was selected and the list is empty; extra is passed
    // through unchanged.
    onResult(true, extra, selected)
}

private fun questionCardToggle(
    onToggle: (Boolean) -> Unit,
    expanded: MutableState<Boolean>,
    next: Boolean,
) {
    // The callback fires only on a real change, so repeating the current value is a no-op. With
    // expanded already true, next = true neither writes state nor calls onToggle.
    if (next != questionCardFlag(expanded)) {
        questionCardSetFlag(expanded, next)
        onToggle(next)
    }
}

// MARK: - 问题卡片构件

@Composable
internal fun QuestionDetail(text: String) {
    val crystal = LocalCrystal.current
    val colors = ios
    val shape = RoundedCornerShape(10.dp)
    // The box grows with the text up to 160dp and scrolls past that. Clipping comes before
    // background and border so the fill stays inside the rounded corners.
    Box(
        modifier = Modifier.fillMaxWidth()
            .heightIn(max = 160.dp)
            .clip(shape)
            .background(colors.controlFill)
            .border(1.dp, crystal.stroke, shape)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(
            text,
            color = crystal.text,
            fontSize = 12.sp,
            lineHeight = 17.8.sp,
            fontFamily = codeFont,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = LocalTextStyle.current.copy(lineHeightStyle = spacingBelow),
        )
    }
}

/**
 * The field is controlled: it shows only the text the caller passes back through onTextChange.
 */
@Composable
internal fun QuestionInput(
    text: String,
    onTextChange: (String) -> Unit,
    placeholder: String,
    focusRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
) {
    val crystal = LocalCrystal.current
    val colors = ios
    val shape = RoundedCornerShape(13.dp)
    // 记录本输入框是否持有焦点。
    val focused = remember { mutableStateOf(false) }
    // 卸载时若仍持有焦点，向上层报告失焦。
    DisposableEffect(Unit) {
        onDispose {
            // The flag is checked first so the caller hears false only if this field last reported
            // focus, never for a field that was not focused.
            if (questionInputFlag(focused)) onFocusChanged(false)
        }
    }
    BasicTextField(
        value = text,
        onValueChange = onTextChange,
        textStyle = TextStyle(color = crystal.text, fontSize = 15.sp, lineHeight = 18.sp),
        cursorBrush = SolidColor(crystal.text),
        maxLines = 4,
        modifier = Modifier.fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(colors.controlFill)
            .border(1.dp, colors.strokeControl, shape)
            .focusRequester(focusRequester)
            .onFocusChanged {
                // The flag is updated before the callback so the dispose check sees the latest
                // focus state.
                questionInputSetFlag(focused, it.isFocused)
                onFocusChanged(it.isFocused)
            }
            .semantics {
                // Set only while the field is empty; once text is typed, no description is added.
                if (text.isEmpty()) contentDescription = placeholder
            },
        decorationBox = { innerField ->
            Box(
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits in the same box as the field, aligned at the start, and
                // disappears with the first typed character.
                if (text.isEmpty()) {
                    Text(placeholder, color = colors.placeholder, fontSize = 15.sp)
                }
                innerField()
            }
        },
    )
}

/**
 * These private copies of the flag helpers serve only the input's focused state.
 */
private fun questionInputFlag(state: MutableState<Boolean>): Boolean = state.value

private fun questionInputSetFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
