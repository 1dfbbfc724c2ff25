/*
 * Bridges the plus menu, expanded composer and draft pickers to their composables, with no state
 * of its own. The readers return the current value of a State passed in by the caller, and the
 * writers store into a MutableState. The wrappers forward their arguments unchanged, in the same
 * order, to the composable of the matching name. Real logic sits in two places: composer edits
 * pass through MentionText.settle before they are stored, and ExpandedComposer_aQBMuNg_leave is
 * called only when closing is asked for.
 */
package com.mireto.companion.ui

import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope

// Top-level helpers for the plus menu and the expanded composer: lambda bodies split out of their
// callers, and the wrappers that pass through to the composables.
private fun ExpandControl_lambda_0(state: State<Float>): Float {
                    // The value is read at call time, so the caller gets the latest float rather
                    // than one captured earlier.
                    return state.value
                }

private fun ExpandedComposer_aQBMuNg_lambda_2(state: MutableState<TextFieldValue>, value: TextFieldValue) {
                            // Replaces text, selection and composition together, without settling,
                            // unlike the edit path below.
                            state.value = value
                        }

private fun ExpandedComposer_aQBMuNg_lambda_10_0_0_0_1_0(
    value: TextFieldValue, 
    text: String, 
    onTextChange: (String) -> Unit, 
    state: MutableState<TextFieldValue>,
    next: TextFieldValue
) {
    // The field keeps the settled result, worked out against the value shown before the edit, and
    // never the raw proposed value.
    val settled = MentionText.settle(value, next)
                                state.value = settled
                                // The check is against the caller's text, not value.text: if text
                                // is "hi" and an edit only moves the cursor, the state still
                                // updates but onTextChange is not called.
                                if (settled.text != text) onTextChange(settled.text)
}

private fun ExpandedComposer_aQBMuNg_lambda_10_0_1_0_0(onSelectionChange: (TextRange) -> Unit, value: TextFieldValue) {
                                    // Only the selection range is reported, because text changes
                                    // already reach the caller through onTextChange.
                                    onSelectionChange(value.selection)
                                }

private fun ExpandedComposer_aQBMuNg_lambda_10_0_3_0_0(
    shouldClose: Boolean,
    onDismiss: () -> Unit,
    manager: FocusManager,
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    state1: SheetState
) {
    // When shouldClose is false this does nothing, so it can run repeatedly without dismissing
    // anything.
    if (shouldClose) {
                                        ExpandedComposer_aQBMuNg_leave(manager, scope, state, state1, onDismiss)
                                    }
}

private fun rememberDraftPickers_lambda_10(state: MutableState<String?>, value: String?) {
    // Null is stored as given, so clearing the value is a valid write.
    state.value = value
}

private fun rememberDraftPickers_lambda_0(state: State<(Uri, Boolean) -> Unit>): (Uri, Boolean) -> Unit {
    // Each call returns whatever callback is stored at that moment, so a state replaced after this
    // reader was made is still picked up; the Int and String readers below work the same way.
    return state.value
}

private fun rememberDraftPickers_lambda_2(state: State<Int>): Int {
    return state.value
}

private fun rememberDraftPickers_lambda_1(state: State<(String) -> Unit>): (String) -> Unit {
    return state.value
}

@Composable
private fun PlusTile_lambda_1(
    scope: RowScope, 
    vector: ImageVector, 
    label: String, 
    selected: Boolean, 
    onClick: () -> Unit
) {
    PlusTile(scope, vector, label, selected, onClick)
}

@Composable
private fun PlusToolRow_lambda_1(
    vector: ImageVector, 
    title: String, 
    subtitle: String, 
    checked: Boolean, 
    onCheckedChange: (Boolean) -> Unit
) {
    PlusToolRow(vector, title, subtitle, checked, onCheckedChange)
}

@Composable
private fun ExpandControl_lambda_2(expanded: Boolean, onToggle: () -> Unit, modifier: Modifier) {
    ExpandControl(expanded, onToggle, modifier)
}

@Composable
private fun PlusMenu_lambda_1(
    expanded: Boolean,
    count: Int,
    pickers: DraftPickers,
    showTools: Boolean,
    showMedia: Boolean,
    showFiles: Boolean,
    onAction: (String, Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    // All eight arguments go through in order, and PlusMenu_lambda_3 below forwards them the same
    // way.
    PlusMenu(expanded, count, pickers, showTools, showMedia, showFiles, onAction, onDismiss)
}

@Composable
private fun PlusMenu_lambda_3(
    expanded: Boolean,
    count: Int,
    pickers: DraftPickers,
    showTools: Boolean,
    showMedia: Boolean,
    showFiles: Boolean,
    onAction: (String, Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    PlusMenu(expanded, count, pickers, showTools, showMedia, showFiles, onAction, onDismiss)
}

@Composable
private fun ExpandedComposer_aQBMuNg_lambda_11(
    text: String,
    onTextChange: (String) -> Unit,
    color: Long,
    hint: String,
    enabled: Boolean,
    onSend: () -> Unit,
    onSelectionChange: (TextRange) -> Unit
) {
    // color stays a Long and is not converted here.
    ExpandedComposer_aQBMuNg(text, onTextChange, color, hint, enabled, onSend, onSelectionChange)
}

@Composable
private fun PlusMenuCard_1sJa4KU_lambda_2(
    count: Int,
    pickers: DraftPickers,
    showTools: Boolean,
    showMedia: Boolean,
    showFiles: Boolean,
    onAction: (String, Boolean) -> Unit,
    onDismiss: () -> Unit,
    width: Float
) {
    PlusMenuCard_1sJa4KU(count, pickers, showTools, showMedia, showFiles, onAction, onDismiss, width)
}

@Composable
private fun EdgeMenuPopup_if577FI_lambda_2(
    offsetX: Float,
    offsetY: Float,
    onDismiss: () -> Unit,
    content: @Composable (Dp) -> Unit,
) {
    // The Dp that content receives comes from EdgeMenuPopup_if577FI, since this wrapper supplies
    // none.
    EdgeMenuPopup_if577FI(offsetX, offsetY, onDismiss, content)
}

@Composable
private fun MacPlusButton_lambda_4(
    expanded: Boolean,
    count: Int,
    onPick: (Uri, Boolean) -> Unit,
    onText: (String) -> Unit,
    enabled: Boolean
) {
    MacPlusButton(expanded, count, onPick, onText, enabled)
}
