/*
 * Header-menu handlers and a permission menu for a remote chat session. Each header handler first
 * clears the open-state flags it is given, so the menu is already dismissed before it calls
 * AppModel or the session. MacPermissionMenu lists the session's permission options. Options that
 * need confirmation are stored in a remembered pending state that shows an alert, and the option
 * is applied only when the user turns it on.
 */
package com.mireto.companion.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mireto.companion.AppModel
import com.mireto.companion.remote.AgentQuestion
import com.mireto.companion.remote.MacChatMenu
import com.mireto.companion.remote.PermissionMode
import com.mireto.companion.remote.PermissionOption
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.remote.RemoteTurn

/**
 * Both the project picker and the menu are closed before the move, so neither stays open over the
 * chat's new location.
 */
internal fun macChatHeaderMoveRemote(
    model: AppModel,
    sessionId: String,
    projectPickerOpen: MutableState<Boolean>,
    menuOpen: MutableState<Boolean>,
    target: String?
) {
    projectPickerOpen.value = false
    menuOpen.value = false
    model.moveRemote(sessionId, target)
}

/**
 * Returns false when no entry has this item and also when the matching entry is disabled; if an
 * item appears twice, only its first entry counts.
 */
internal fun macChatHeaderIsOn(list: List<MacChatMenu.Entry>, item: MacChatMenu.Item): Boolean {
    val entry = list.firstOrNull { it.item == item }
    return entry != null && entry.enabled
}

internal fun macChatHeaderToggleFollow(model: AppModel, session: RemoteSession, menuOpen: MutableState<Boolean>) {
    menuOpen.value = false
    model.toggleFollow(session)
}

internal fun macChatHeaderShare(
    session: RemoteSession,
    agentName: String,
    list: List<RemoteTurn>,
    scope: ColumnScope,
    menuOpen: MutableState<Boolean>,
    context: Context
) {
    menuOpen.value = false
    val shareText = RemoteTurn.shareText(session.chat.title, agentName, list)
    // runCatching swals any exception from startActivity, for example when nothing can handle the
    // chooser, so sharing then does nothing instead of crashing.
    runCatching {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, session.chat.title)
                    .putExtra(Intent.EXTRA_TEXT, shareText),
                null
            )
        )
    }
}

internal fun macChatHeaderStartFind(model: AppModel, menuOpen: MutableState<Boolean>) {
    menuOpen.value = false
    model.startFind()
}

internal fun macChatHeaderUsage(model: AppModel, menuOpen: MutableState<Boolean>, usageOpen: MutableState<Boolean>) {
    menuOpen.value = false
    usageOpen.value = true
    model.usageOpened()
}

internal fun macChatHeaderLoadOptions(
    session: RemoteSession,
    menuOpen: MutableState<Boolean>,
    permissionOpen: MutableState<Boolean>
) {
    menuOpen.value = false
    // Loading starts before the permission menu is shown, so the options request is already under
    // way when the menu opens.
    session.loadOptions()
    permissionOpen.value = true
}

internal fun macChatHeaderPin(model: AppModel, sessionId: String, pinned: Boolean, menuOpen: MutableState<Boolean>) {
    menuOpen.value = false
    // Sends the inverse of the flag passed in, so the caller must pass the current pinned state:
    // true unpins and false pins.
    model.setRemotePinned(sessionId, !pinned)
}

internal fun macChatHeaderRename(model: AppModel, session: RemoteSession, newName: String) {
    model.renameRemote(session.sessionId, newName)
}

internal fun macChatHeaderDelete(model: AppModel, session: RemoteSession) {
    model.deleteRemote(session.sessionId)
}

// Options that need confirmation ask first; every other level applies straight away.
@Composable
fun MacPermissionMenu(
    session: RemoteSession,
    state: PermissionMode,
    open: Boolean,
    close: () -> Unit,
    agentTitle: String,
    macName: String
) {
    // Holds the option waiting for confirmation. A non-null value shows the alert below, and
    // remember keeps it across recompositions.
    val pending = remember { mutableStateOf<PermissionOption?>(null) }
    val accent = androidx.compose.ui.graphics.Color(0xFFE0A100)
    IosMenu(open, close, width = 290.dp) {
        IosMenuHeader(L("Permissions"))
        for (permissionOption in state.options) {
            // True only for the option whose value is "full". That option gets the amber accent
            // and the warning icon, and every other option gets the default color and the shield
            // icon.
            val areEqual = permissionOption.value == "full"
            val title = L(permissionOption.title)
            val modifier = Modifier.semantics {
                contentDescription = "Permission " + permissionOption.title
            }
            val color: androidx.compose.ui.graphics.Color? = if (areEqual) accent else null
            val vector = if (areEqual) Icons.Outlined.GppMaybe else Icons.Outlined.VerifiedUser
            // Marks the option whose value equals the session's current mode.
            val selected = permissionOption.value == state.value
            val connected = session.connected
            IosMenuItem(
                title,
                {
                    // The menu closes before either branch, so it is gone before the alert appears
                    // or the pick is sent.
                    close()
                    if (session.needsConfirmation(permissionOption)) {
                        pending.value = permissionOption
                    } else {
                        session.pickPermission(permissionOption)
                    }
                },
                modifier,
                vector,
                color,
                permissionOption.description,
                selected,
                enabled = connected
            )
        }
    }
    // Copied into a local so the Turn On action captures a non-null option, even though it resets
    // pending to null before applying it.
    val pendingOption = pending.value
    if (pendingOption != null) {
        // The alert text comes from the full-access message, whichever option is pending.
        val explain = PermissionMode.fullMessage(agentTitle, macName)
        val actions = listOf(
            IosAlertAction(L("Cancel"), IosAlertAction.Style.Cancel) { pending.value = null },
            IosAlertAction(L("Turn On"), IosAlertAction.Style.Destructive) { pending.value = null; session.pickPermission(pendingOption) }
        )
        // Dismissing the alert clears pending just like Cancel, so nothing is applied.
        IosAlert(L("Turn on Full access?"), explain, actions, { pending.value = null })
    }
}

