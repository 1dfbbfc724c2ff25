package com.mireto.companion.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization

/**
 * Shows a single-line field bound to titleState: each keystroke writes into the caller's state, so
 * the caller owns the text and the field only shows and edits it.
 */
@Composable
private fun RenameChatDialogBody(
    titleState: MutableState<String>,
    canSubmit: Boolean,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val text = titleState.value
    // Keyed on titleState so the lambda is rebuilt only when a different state object is passed
    // in; the clear lambda below follows the same rule.
    val onValueChange = remember(titleState) {
        { value: String -> titleState.value = value }
    }
    // No keys, because the description never changes; accessibility services announce the field as
    // "Title", while the visible placeholder goes through L.
    val fieldSemantics = remember {
        { properties: SemanticsPropertyReceiver ->
            properties.contentDescription = "Title"
        }
    }
    val fieldModifier = Modifier
        .semantics(mergeDescendants = false, properties = fieldSemantics)
    val placeholder = L("Title")
    val keyboardOptions = KeyboardOptions(
        capitalization = KeyboardCapitalization.Sentences,
        imeAction = ImeAction.Done,
    )
    // The Done key submits the title only when the dialog allows it.
    val submit = remember(canSubmit, onSubmit, titleState, onDismiss) {
        { keyboardActionScope: KeyboardActionScope ->
            if (canSubmit) {
                // Reads titleState.value at the moment of the key press, not the text captured at
                // composition, because text is not a key of this remember and would go stale;
                // onDismiss runs after onSubmit, so the title is handed over before the dialog
                // closes.
                onSubmit(titleState.value)
                onDismiss()
            }
        }
    }
    val keyboardActions = KeyboardActions(onDone = submit)
    val clear = remember(titleState) {
        { titleState.value = "" }
    }
    IosAlertField(
        value = text,
        onValueChange = onValueChange,
        placeholder = placeholder,
        singleLine = true,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        modifier = fieldModifier,
        clear = clear,
    )
}

/**
 * Both actions end by calling dismiss, and so does any outside dismiss request, so every path
 * closes the sheet.
 */
@Composable
fun DeleteChatDialog(
    message: String,
    delete: () -> Unit,
    source: ActionSheetSource?,
    dismiss: () -> Unit,
) {
    val title = L("Delete this chat?")
    val actions = listOf<IosAlertAction>(
        run {
            val actionTitle = L("Delete")
            val style = IosAlertAction.Style.Destructive
            // delete runs before dismiss; keyed on both so new callbacks from the caller replace
            // the cached lambda.
            val onClick = remember(delete, dismiss) {
                {
                    delete()
                    dismiss()
                }
            }
            IosAlertAction(
                title = actionTitle,
                style = style,
                onClick = onClick,
            )
        },
        IosAlertAction(
            title = L("Cancel"),
            style = IosAlertAction.Style.Cancel,
            onClick = dismiss,
        ),
    )

    IosActionSheet(
        title = title,
        message = message,
        actions = actions,
        onDismissRequest = dismiss,
        source = source,
    )
}
