/*
 * Builds the home screen's Mac UI: a column of suggestion prompts that start a Mac chat when
 * tapped, and an agent menu. The menu preloads provider icons for the home model and computes a
 * readiness flag. It holds an override model state, passed to homeAgentMenuContent, that opens a
 * model picker sheet.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.mireto.companion.AppModel
import com.mireto.companion.remote.CurrentModel

@Composable
fun MacSuggestions(app: AppModel) {
    Column(
        Modifier.padding(start = 12.dp, end = 12.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val suggestions = listOf(
            "Summarize my unread email" to Icons.Outlined.Email,
            "What's on my calendar today?" to Icons.Outlined.CalendarToday,
            "Find last week's invoice in Downloads" to Icons.Outlined.Folder,
        )
        for ((prompt, icon) in suggestions) {
            val localized = L(prompt)
            // The click lambda is remembered per app and localized text, so it is rebuilt only
            // when either changes.
            SuggestionRow(icon, localized, remember(app, localized) {
                {
                    // Taps do nothing while canStartOnMac is false; otherwise the draft is set to
                    // the prompt before the chat starts.
                    if (app.canStartOnMac) {
                        app.draft = localized
                        app.startMacChat(localized)
                    }
                }
            })
        }
    }
}

@Composable
fun HomeAgentMenu(app: AppModel, open: Boolean, close: () -> Unit) {
    // Null means no model picker is shown.
    val override = remember { mutableStateOf<CurrentModel?>(null) }
    val draft = app.homeDraft
    // A home model whose model field is null counts as absent.
    val homeModel = app.homeModel?.takeIf { it.model != null }
    // Falls back to an empty id when no pairing is connected.
    val daemonId = app.connectedPairingId ?: ""
    val focusManager = LocalFocusManager.current
    // Preload the provider icons of the current model from the connected Mac.
    LaunchedEffect(homeModel?.providers, daemonId) {
        // Reruns when the providers or daemonId change; skipped when there is no home model.
        homeModel?.let { MacProviderIcons.preload(it, daemonId, draft?.files) }
    }
    // Example: Mac online and agent chosen, with no home model but the draft loading a model,
    // gives ready; with no draft it gives not ready.
    val ready = app.macOnline && app.chosenAgent != null &&
        (homeModel != null || draft?.modelLoading == true)
    IosMenu(
        open,
        close,
        width = 290.dp,
        content = {
            homeAgentMenuContent(ready, homeModel, close, focusManager, app, override)
            AgentMenuContent(
                onProviderSettings = { close(); app.openMacSettings() },
                onAgentSettings = { close(); app.openMacSettings() },
                onReset = {
                    focusManager.clearFocus()
                    close()
                    app.resetHomeForNewChat()
                },
                onSignOut = {
                    focusManager.clearFocus()
                    close()
                    app.signOut()
                },
            )
        },
    )
    if (draft != null) {
        val current = override.value
        // The sheet's dismiss callback sets override back to null, which removes the sheet.
        if (current != null) {
            MacModelPickerSheet(
                draft,
                current,
                daemonId,
                { override.value = null },
            )
        }
    }
}
