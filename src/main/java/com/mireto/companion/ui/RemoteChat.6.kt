/*
 * Builds two parts of the remote chat screen: entries for the mac actions menu and a sheet that
 * lists a hub task's steps. Each menu action first sets the text sheet flag to false. The steps
 * sheet does not keep its own copy of the task. It looks the task up again in the session's hub
 * state whenever it needs title, state, open status or steps.
 */
package com.mireto.companion.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mireto.companion.remote.HubTask
import com.mireto.companion.remote.MacTaskHub
import com.mireto.companion.remote.RemoteSession

// Helpers of the remote chat screen: the mac actions menu content and the hub steps sheet.

// Opens the system share chooser for the given text; failures are ignored.
private fun shareText(ctx: Context, text: String) {
    runCatching {
        ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, text), null))
    }
}

@Composable
private fun ColumnScope.macActionsMenuItems(
    onSelectText: (String) -> Unit,
    input: String,
    session: RemoteSession,
    showTextSheet: MutableState<Boolean>,
    showOptions: MutableState<Boolean>,
) {
    // Keyed on onSelectText and input, so the remembered action passes the current input text.
    IosMenuItem(L("Select Text"),
        remember(onSelectText, input) { { showTextSheet.value = false; onSelectText(input) } },
        icon = Icons.Outlined.TextFields)

    // Agent settings are only offered while the chat accepts turns.
    val permission = session.permission?.takeIf { session.chat.acceptsTurns }
    // With no permission, or when the chat does not accept turns, the whole settings section is
    // skipped.
    if (permission != null) {
        IosMenuSeparator(); IosMenuHeader(L("Agent Settings"))
        // Options are loaded before the sheet flag turns true. A permission value of "full" shows
        // the warning icon. A null current permission gives no subtitle.
        IosMenuItem(L("Permissions"), remember(session) {{ showTextSheet.value=false; session.loadOptions(); showOptions.value=true; Unit }},
            icon = if (permission.value=="full") Icons.Outlined.GppMaybe else Icons.Outlined.VerifiedUser,
            subtitle = permission.current?.title?.let{ L(it) },
            enabled = session.connected, submenu = true,)
    }
}

@Composable
internal fun HubStepsSheet(session: RemoteSession, task: HubTask, close: () -> Unit) {
    // Falls back to the task that was passed in when there is no hub state or no task with a
    // matching id.
    fun live(): HubTask = session.hub.state?.tasks?.firstOrNull { it.id == task.id } ?: task
    val latest = live()
    AgentStepsSheet(task.id, latest.title, { HubMark(latest.state) }, latest.isOpen, close,
        remember(session, task) { { live().isOpen } },
        remember(session, task) {
            // live() is called when the loader runs, not at composition, so messages are fetched
            // for the latest sessionId.
            suspend { val cur = live(); MacTaskHub.taskSteps(session.chatMessages(cur.sessionId), cur) }
        })
}
