/*
 * Builds the rows of a remote chat's overflow menu, or a "Move to Project" submenu in their place
 * while projectPickerOpen is set. Each action row takes its enabled state from the entries
 * MacChatMenu computes from the session's connection, turns, permission mode and call state. Rows
 * act through the macChatHeader helpers or by writing the MutableState flags the caller passes in.
 * Rename and Delete write menuOpen and their dialog flag together, so the menu closes as the
 * dialog opens.
 */
package com.mireto.companion.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.mireto.companion.AppModel
import com.mireto.companion.remote.CurrentModel
import com.mireto.companion.remote.MacChatMenu
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.remote.RemoteTurn

// Picking a model in the header drops the keyboard focus before switching.
private fun selectModel(focusManager: FocusManager, model: CurrentModel, currentModel: MutableState<CurrentModel>) {
    focusManager.clearFocus()
    currentModel.value = model
}

@Composable
internal fun ColumnScope.MacChatMenuItems(
    model: AppModel,
    session: RemoteSession,
    isOverlay: Boolean,
    chatId: String,
    chatTitle: String,
    shareItems: List<RemoteTurn>,
    context: Context,
    isPinned: Boolean,
    // Inline "Move to Project" drill-down shown in place of the main items.
    projectPickerOpen: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    usageOpen: MutableState<Boolean>,
    activePermissionOpen: MutableState<Boolean>,
    renameOpen: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
) {
    // Only this flag decides which branch renders. The back callback clears just this flag, so
    // menuOpen stays true and the main items come back in the same open menu.
    if (projectPickerOpen.value) {
        // Project submenu swapped in over the main items.
        val chat = session.chat
        // The move callback is remembered per model and chatId, so another chat gets a fresh
        // lambda. It passes both projectPickerOpen and menuOpen, together with the chosen
        // projectId, to macChatHeaderMoveRemote.
        MoveToProjectItems(
            app = model,
            projectId = chat.projectId,
            online = session.connected,
            back = remember { { projectPickerOpen.value = false } },
            move =
                remember(model, chatId) { { projectId -> macChatHeaderMoveRemote(model, chatId, projectPickerOpen, menuOpen, projectId) } },
        )
    } else {
        // Header, the chat actions, a separator and Delete; each row's enabled
        // state comes from the entries MacChatMenu builds for this session.
        IosMenuHeader("$chatTitle · ${model.macName}")
        // online and connected both receive session.connected. hasPermissions is true only when a
        // permission mode exists and the chat accepts turns. For example, a chat with turns and a
        // null permission gets hasTurns true and hasPermissions false.
        val entitlements = MacChatMenu.entries(
            online = session.connected,
            hasTurns = shareItems.isNotEmpty(),
            hasPermissions = session.permission != null && session.chat.acceptsTurns,
            connected = session.connected,
            inCall = model.inMacCall(session.sessionId),
        )

        // The remember keys are the values the lambda captures, so the callback is rebuilt only
        // when one of them changes. checked mirrors session.following.
        IosMenuItem(
            title = L("Notify me"), onClick = remember(model, session) { { macChatHeaderToggleFollow(model, session, menuOpen) } },
            icon = Icons.Outlined.Notifications,
            enabled = macChatHeaderIsOn(entitlements, MacChatMenu.Item.NOTIFY), checked = session.following, reservesCheck = true,
        )
        // The ColumnScope receiver and context are keys here because macChatHeaderShare is handed
        // both.
        IosMenuItem(
            title = L("Share"), onClick = remember(session, chatTitle, shareItems, this, context) { { macChatHeaderShare(session, chatTitle, shareItems, this, menuOpen, context) } },
            icon = IosGlyphs.squareAndArrowUp,
            enabled = macChatHeaderIsOn(entitlements, MacChatMenu.Item.SHARE),
        )
        IosMenuItem(
            title = L("Find in Chat"), onClick = remember(model) { { macChatHeaderStartFind(model, menuOpen) } },
            icon = Icons.Outlined.Search,
            enabled = macChatHeaderIsOn(entitlements, MacChatMenu.Item.FIND),
        )
        IosMenuItem(
            title = L("Context & Usage"), onClick = remember(model) { { macChatHeaderUsage(model, menuOpen, usageOpen) } },
            icon = Icons.Outlined.BarChart,
            enabled = macChatHeaderIsOn(entitlements, MacChatMenu.Item.USAGE),
        )
        // The Permissions row appears only when the session has a permission mode
        // and the entries list includes it.
        val renderedPermissions = session.permission?.takeIf { entitlements.any { it.item == MacChatMenu.Item.PERMISSIONS } }
        // This is non-null only when both the session's permission and a PERMISSIONS entry exist;
        // enabled is still taken separately from macChatHeaderIsOn.
        if (renderedPermissions != null) {
            IosMenuItem(
                title = L("Permissions"), onClick = remember(session) { { macChatHeaderLoadOptions(session, menuOpen, activePermissionOpen) } },
                modifier = Modifier.semantics {
                    contentDescription = "Permissions"
                },
                icon = if (renderedPermissions.value == "full") Icons.Outlined.GppMaybe else Icons.Outlined.VerifiedUser,
                subtitle = renderedPermissions.current?.title?.let { L(it) },
                enabled = macChatHeaderIsOn(entitlements, MacChatMenu.Item.PERMISSIONS),
            )
        }
        // A single click closes the menu and raises the rename flag.
        IosMenuItem(title = L("Rename"), onClick = remember { { menuOpen.value = false; renameOpen.value = true } }, icon = Icons.Outlined.Edit, enabled = macChatHeaderIsOn(entitlements, MacChatMenu.Item.RENAME))
        // isPinned is a key, so the title, icon and callback switch together. Pinned gives "Unpin"
        // with PinSlash, and unpinned gives "Pin" with PushPin.
        IosMenuItem(title = L(if (isPinned) "Unpin" else "Pin"), onClick = remember(model, chatId, isPinned) { { macChatHeaderPin(model, chatId, isPinned, menuOpen) } }, icon = if (isPinned) IosGlyphs.PinSlash else Icons.Outlined.PushPin, enabled = macChatHeaderIsOn(entitlements, MacChatMenu.Item.PIN))
        // This row passes no enabled value, so it does not depend on the MacChatMenu entries. It
        // sets only the picker flag, which leaves the menu open so the submenu replaces these rows
        // on the next composition.
        IosMenuItem(title = L("Move to Project"), onClick = remember { { projectPickerOpen.value = true } }, icon = Icons.Outlined.Folder)
        IosMenuSeparator()
        // Delete sits below the separator and is marked destructive. Like Rename, it closes the
        // menu and raises its dialog flag in the same click.
        IosMenuItem(title = L("Delete"), onClick = remember { { menuOpen.value = false; deleteOpen.value = true } }, icon = Icons.Outlined.Delete, destructive = true, enabled = macChatHeaderIsOn(entitlements, MacChatMenu.Item.DELETE))
    }
}
