/*
 * Builds the menu for one chat and switches between a main action list and a project picker
 * through the caller-owned moveMode state. In the main list, Pin, Rename and Delete close the menu
 * before acting and are disabled offline. Move to Project only sets moveMode. The picker then
 * sends the chosen project id, or null to remove the chat from its project, to the move callback,
 * which clears moveMode, closes the menu and calls model.moveRemote.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.FolderOff
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.mireto.companion.AppModel

// Menu body for a chat; moveMode switches it to the project picker.
@Composable
fun ColumnScope.macChatMenuContent(
    model: AppModel,
    projectId: String?,
    online: Boolean,
    onClose: () -> Unit,
    chatId: String,
    pinned: Boolean,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    moveMode: MutableState<Boolean>,
) {
    if (moveMode.value) {
        val back = remember { { moveMode.value = false } }
        // Rebuilt only when onClose, model or chatId change. moveMode is cleared before closing,
        // so the state is not left in picker mode.
        val move = remember(onClose, model, chatId) {
            { targetProjectId: String? ->
                moveMode.value = false
                onClose()
                model.moveRemote(chatId, targetProjectId)
            }
        }
        MoveToProjectItems(model, projectId, online, back, move)
    } else {
        IosMenuItem(
            title = L(if (pinned) "Unpin" else "Pin"),
            onClick = remember(onClose, model, chatId, pinned) {
                {
                    onClose()
                    model.setRemotePinned(chatId, !pinned)
                }
            },
            icon = if (pinned) IosGlyphs.PinSlash else Icons.Outlined.PushPin,
            enabled = online,
        )
        IosMenuItem(
            title = L("Rename"),
            onClick = remember(onClose, onRename) {
                {
                    onClose()
                    onRename()
                }
            },
            icon = Icons.Outlined.Edit,
            enabled = online,
        )
        // Not gated on online so the picker can be browsed offline; its own items carry the
        // online check. Items never close the menu themselves, so this one leaves it open.
        IosMenuItem(
            title = L("Move to Project"),
            onClick = remember { { moveMode.value = true } },
            icon = Icons.Outlined.Folder,
        )
        IosMenuItem(
            title = L("Delete"),
            onClick = remember(onClose, onDelete) {
                {
                    onClose()
                    onDelete()
                }
            },
            icon = Icons.Outlined.Delete,
            enabled = online,
            destructive = true,
        )
    }
}

/**
 * Lists projects in the order of projectsByActivity. The chat's current project is checked and
 * disabled, and every item is disabled offline.
 */
@Composable
fun MoveToProjectItems(
    app: AppModel,
    projectId: String?,
    online: Boolean,
    back: () -> Unit,
    move: (String?) -> Unit,
) {
    IosMenuBack(L("Move to Project"), onClick = back)
    val projects = app.projectsByActivity
    if (projects.isEmpty()) {
        // The placeholder has a no-op click and is disabled; the loop below then draws nothing.
        IosMenuItem(L("No projects yet"), {}, subtitle = L("Create one in Mireto on your Mac."), enabled = false)
    }
    projects.forEach { project ->
        val id = project.optString("id")
        val selected = id == projectId
        IosMenuItem(
            title = project.optString("title", "Project"),
            onClick = remember(move, id) { { move(id) } },
            checked = selected,
            reservesCheck = true,
            enabled = !selected && online,
        )
    }
    // Removal is offered only when the chat has a non-empty project id, and it sends null to move.
    if (!projectId.isNullOrEmpty()) {
        IosMenuSeparator()
        IosMenuItem(
            title = L("Remove from Project"),
            onClick = remember(move) { { move(null) } },
            icon = Icons.Outlined.FolderOff,
            enabled = online,
        )
    }
}
