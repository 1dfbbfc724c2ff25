/*
 * Builds a chat file's menu with pin or unpin, rename, and then, past a separator, a destructive
 * delete. Each click handler is an action object cached with remember, and each receives menuState
 * along with the states it writes.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.mireto.companion.AppModel
import com.mireto.companion.data.ChatFile

@Composable
internal fun ColumnScope.SidebarFileMenu(
    file: ChatFile,
    app: AppModel,
    row: ActionSheetSource,
    menuState: MutableState<ChatFile?>,
    renameState: MutableState<ChatFile?>,
    deletionState: MutableState<ChatFile?>,
    deletionSourceState: MutableState<ActionSheetSource?>,
) {
    IosMenuItem(
        title = L(if (file.chat.isPinned) "Unpin" else "Pin"),
        onClick = remember(app, file) {
            PinChat(
                app,
                file,
                menuState
            )
        },
        icon = if (file.chat.isPinned) IosGlyphs.PinSlash else Icons.Outlined.PushPin,
    )
    IosMenuItem(
        title = L("Rename"),
        onClick = remember(file) { RenameChat(file, renameState, menuState) },
        icon = Icons.Outlined.Edit,
    )
    IosMenuSeparator()
    IosMenuItem(
        title = L("Delete"),
        onClick = remember(file, row) {
            DeleteChat(
                file,
                row,
                deletionState,
                deletionSourceState,
                menuState
            )
        },
        icon = Icons.Outlined.Delete,
        destructive = true,
    )
}
