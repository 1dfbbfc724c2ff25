/*
 * Chat page header helpers route taps on the model button and live voice choices to AppModel,
 * build the header overflow menu, and show the rename and delete dialogs. Menu items do not rename
 * or delete directly: they store the chat in pendingRename or pendingDeletion. ChatDialogs shows a
 * dialog for each non-null chat, and only the dialog actions call app.rename or app.delete.
 */
package com.mireto.companion.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import com.mireto.companion.AppModel
import com.mireto.companion.data.ChatFile
import com.mireto.companion.data.PhoneTurn

// Header model button: in voice mode it opens the picker, otherwise the models sheet.
private fun onModelTap(
    voiceMode: Boolean,
    focusManager: FocusManager,
    app: AppModel,
    pickerShown: MutableState<Boolean>,
) {
    if (voiceMode) {
        // Focus is cleared before the picker flag is set, so no text field keeps focus behind the
        // picker.
        focusManager.clearFocus()
        pickerShown.value = true
    } else {
        app.sheet = "models"
    }
}

private fun onLiveVoiceChosen(app: AppModel, voice: String, voiceMenuShown: MutableState<Boolean>) {
    // The voice menu is closed before the choice reaches the model.
    voiceMenuShown.value = false
    app.chooseLiveVoice(voice)
}

// Every item closes the menu before acting.
@Composable
internal fun ColumnScope.pageHeaderMenu(
    chat: ChatFile,
    context: Context,
    app: AppModel,
    menuShown: MutableState<Boolean>,
    pendingRename: MutableState<ChatFile?>,
    pendingDeletion: MutableState<ChatFile?>,
) {
    // Hidden messages are filtered out before grouping, so the shared transcript matches the
    // visible chat. runCatching catches any exception from startActivity, for example when no app
    // can take the share, and discards it.
    IosMenuItem(title = L("Share"), icon = IosGlyphs.squareAndArrowUp, onClick = {
        menuShown.value = false
        val transcript = PhoneTurn.transcript(chat.chat.title, PhoneTurn.group(chat.messages.filter { !it.isHidden }))
        runCatching {
            context.startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, chat.chat.title)
                        .putExtra(Intent.EXTRA_TEXT, transcript),
                    null,
                )
            )
        }
    })
    // Find is enabled only when at least one message is visible and voice is not active for this
    // chat.
    IosMenuItem(
        title = L("Find in Chat"),
        icon = Icons.Outlined.Search,
        onClick = {
            menuShown.value = false
            app.startFind()
        },
        enabled = chat.messages.any { !it.isHidden } && !app.voice.isActive(chat.chat.id),
    )
    IosMenuItem(title = L("Rename"), icon = Icons.Outlined.Edit, onClick = {
        menuShown.value = false
        pendingRename.value = chat
    })
    // Label and icon follow isPinned, but both states make the same app.pin call.
    IosMenuItem(title = L(if (chat.chat.isPinned) "Unpin" else "Pin"),
        icon = if (chat.chat.isPinned) IosGlyphs.PinSlash else Icons.Outlined.PushPin,
        onClick = { menuShown.value = false; app.pin(chat) })
    IosMenuSeparator()
    // Nothing is deleted here. The chat is only recorded for the confirmation dialog.
    IosMenuItem(title = L("Delete"), icon = Icons.Outlined.Delete, destructive = true, onClick = {
        menuShown.value = false
        pendingDeletion.value = chat
    })
}

/**
 * A null argument hides its dialog, and both dialogs can show at once. This function never clears
 * either value; the endRename and endDeletion callbacks run when a dialog is dismissed.
 */
@Composable
fun ChatDialogs(
    app: AppModel,
    rename: ChatFile?,
    endRename: () -> Unit,
    deletion: ChatFile?,
    deletionSource: ActionSheetSource?,
    endDeletion: () -> Unit,
) {
    if (rename != null) {
        RenameChatDialog(rename.chat.title, { app.rename(rename, it) }, endRename)
    }
    if (deletion != null) {
        DeleteChatDialog(
            L("It's deleted from your Mireto account and your other Androids too."),
            { app.delete(deletion) },
            deletionSource,
            endDeletion,
        )
    }
}

/** Alert for renaming a chat: a text field with Cancel and Rename actions. */
@Composable
fun RenameChatDialog(
    current: String,
    rename: (String) -> Unit,
    dismiss: () -> Unit,
) {
    // The draft is keyed on current, so a new title resets it, while typing survives
    // recomposition.
    var draft by remember(current) { mutableStateOf(current) }
    // A whitespace-only draft such as "  " disables Rename.
    val canRename = draft.isNotBlank()
    val actions = listOf(
        IosAlertAction(L("Cancel"), IosAlertAction.Style.Cancel, onClick = dismiss),
        IosAlertAction(L("Rename"), preferred = true, enabled = canRename, onClick = {
            rename(draft)
            dismiss()
        }),
    )
    IosAlert(L("Rename chat"), null, actions, dismiss) {
        IosTextField(
            text = draft,
            onChange = { draft = it },
            onSubmit = { if (canRename) rename(draft); dismiss() },
            maxLines = 1,
            style = FieldStyle.Dialog,
            transcriptSafe = true,
        )
    }
}
