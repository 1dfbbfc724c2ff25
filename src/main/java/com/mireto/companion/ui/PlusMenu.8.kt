/*
 * Shows the expanded message composer as a modal bottom sheet with a mention-aware text field, a
 * collapse button at the top right and a send button at the bottom right. Each edit goes to
 * expandedComposerTextChanged rather than straight to onTextChange. One remembered MentionChips
 * object links the parts: the field draws through chips.visual, onTextLayout stores each layout in
 * chips.layout, and both the scroll modifier and the Chips decoration read it. Dismissing,
 * collapsing and submitting each close the sheet through different paths, and the first two also
 * pass the current value to onSend.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.CloseFullscreen
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.Crystal
import kotlinx.coroutines.launch

// This excerpt covers the body of the expanded composer's bottom sheet: the message
// field with its mention chips and placeholder, the collapse button and the send button.
// Members used here but declared elsewhere in the class:
// private fun expandedComposerLeave(manager: FocusManager, scope: CoroutineScope, expanded: MutableState<Boolean>, state: SheetState, onDone: () -> Unit)
// private fun expandedComposerTextChanged(value: TextFieldValue, triggerText: String, onTextChange: (TextFieldValue) -> Unit, showMentions: MutableState<Boolean>, next: TextFieldValue)
// private fun expandedComposerSend(onSend: (TextFieldValue) -> Unit, value: TextFieldValue)
// private fun expandedComposerSubmit(canSend: Boolean, onSubmit: () -> Unit, manager: FocusManager, scope: CoroutineScope, isExpanded: MutableState<Boolean>, state: SheetState)
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExpandedComposer(
    value: TextFieldValue,
    onTextChange: (TextFieldValue) -> Unit,
    triggerText: String,
    showMentions: MutableState<Boolean>,
    isExpanded: MutableState<Boolean>,
    onSend: (TextFieldValue) -> Unit,
    placeholder: String,
    crystal: Crystal,
    canSend: Boolean,
    onSubmit: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val manager = LocalFocusManager.current
    // skipPartiallyExpanded = true makes the sheet open fully, with no half-height stop between
    // hidden and expanded.
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Remembered so the same chips object, with the layout stored in it, lasts across
    // recompositions instead of being rebuilt on every keystroke.
    val chips = remember { MentionChips() }
    val requester = remember { FocusRequester() }
    // A swipe down or a tap on the scrim calls onDismissRequest, which first animates the sheet
    // closed.
    ModalBottomSheet(
        onDismissRequest = {
            scope.launch { state.hide() }.invokeOnCompletion {
                // The completion handler runs only after hide() finishes. It clears focus with
                // force, passes the current value to onSend, and only then sets isExpanded to
                // false, which removes the sheet.
                manager.clearFocus(true)
                onSend(value)
                isExpanded.value = false
            }
        },
        sheetState = state,
    ) {
        // The content fills 94% of the height the sheet allows.
        Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.94f).testTag("expandedComposer"), contentAlignment = Alignment.TopStart) {
            // The inner Box's top inset of 52dp equals the collapse button's 8dp top padding plus
            // its 44dp size. The bottom inset of 56dp leaves 4dp above the 44dp send slot and its
            // 8dp bottom padding. The 4.dp and 16.dp passed to composerScroll match the decoration
            // box's top and bottom padding.
            MentionClipboard {
                // Scroll container that keeps the caret and mention chips in view
                Box(
                    modifier = Modifier.fillMaxSize().padding(top = 52.dp, bottom = 56.dp)
                        .composerScroll(rememberScrollState(), chips, value, 4.dp, 16.dp),
                ) {
                    // onValueChange gives the old value, the trigger text, the mention flag and
                    // the new value to expandedComposerTextChanged, which decides what reaches
                    // onTextChange.
                    BasicTextField(
                        value = value,
                        onValueChange = { expandedComposerTextChanged(value, triggerText, onTextChange, showMentions, it) },
                        modifier = Modifier.fillMaxWidth().focusRequester(requester).testTag("expandedField").semantics {
                            contentDescription = "Message"
                        },
                        textStyle = TextStyle(color = crystal.text, fontSize = 17.sp, lineHeight = 20.33.sp),
                        visualTransformation = chips.visual,
                        onTextLayout = { chips.layout = it },
                        cursorBrush = SolidColor(crystal.text),
                        decorationBox = { inner ->
                            Box(modifier = Modifier.fillMaxSize().padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 16.dp), contentAlignment = Alignment.TopStart) {
                                // The placeholder shows only while the text is empty. It uses the
                                // field's font size and line height so it sits where the first
                                // typed line will appear, and it is cut to one ellipsized line.
                                if (value.text.isEmpty()) Text(
                                    placeholder,
                                    color = crystal.secondary,
                                    fontSize = 17.sp,
                                    lineHeight = 20.33.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                                // Chips receives the inner field lambda, and the field only
                                // appears if inner is invoked. Because it comes after the
                                // placeholder in the Box, it draws on top of it.
                                Chips(chips, value.text, inner)
                            }
                        },
                    )
                }
            }
            // Collapse hands expandedComposerLeave a trailing lambda that sends the current value.
            PressButton(
                onClick = { expandedComposerLeave(manager, scope, isExpanded, state) { expandedComposerSend(onSend, value) } },
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 8.dp).size(44.dp).testTag("collapseComposer"),
            ) {
                Icon(
                    Icons.Outlined.CloseFullscreen,
                    L("Collapse"),
                    Modifier.size(18.dp),
                    tint = crystal.secondary
                )
            }
            // The outer box holds a 44dp slot at the bottom right and centres the 34dp circular
            // button inside it.
            Box(modifier = Modifier.align(Alignment.BottomEnd).padding(end = 12.dp, bottom = 8.dp).size(44.dp), contentAlignment = Alignment.Center) {
                // canSend both disables the button, which then draws at 35% alpha, and is passed
                // to expandedComposerSubmit.
                PressButton(
                    onClick = { expandedComposerSubmit(canSend, onSubmit, manager, scope, isExpanded, state) },
                    modifier = Modifier.size(34.dp).clip(CircleShape).background(crystal.primary).testTag("expandedSend"),
                    disabledAlpha = .35f,
                    enabled = canSend,
                ) {
                    Icon(
                        Icons.Outlined.ArrowUpward,
                        L("Send message"),
                        Modifier.size(20.dp),
                        tint = crystal.onPrimary
                    )
                }
            }
        }
    }
}
