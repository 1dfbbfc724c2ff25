package com.mireto.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.remote.RemoteAgent

// State accessors for the start-chat composer.

private fun composerText(state: MutableState<String>): String = state.value

private fun setComposerText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun startChatComposerLambda4(state: MutableState<Boolean>): Boolean = state.value

private fun setAgentMenuOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun startChatComposerLambda7(state: MutableState<Boolean>): Boolean = state.value

private fun startChatComposerLambda8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/** Text field decoration: shows [s] as a one-line placeholder while the composer is empty. */
@Composable
private fun chatPlaceholderBox(
    s: String,
    state: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier.padding(horizontal = 4.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The placeholder shows only while the composer text is empty and vanishes on the first
        // typed character.
        if (composerText(state).isEmpty()) {
            Text(
                s,
                fontSize = 16.sp, color = ios.placeholder, maxLines = 1,
                softWrap = false, overflow = TextOverflow.Ellipsis,
            )
        }
        // The field is drawn after the placeholder, so it sits on top of it in the Box.
        inner()
    }
}

/** One menu row per agent; the currently chosen agent's row is marked selected. */
@Composable
private fun ColumnScope.agentMenuItems(
    model: AppModel, agent: RemoteAgent?, state: MutableState<Boolean>,
) {
    // A null agent has no key, so no row is marked selected.
    val selectedKey = agent?.key
    for (option in model.agents) {
        // The click handler is rebuilt only when model or option changes, not on every
        // recomposition.
        IosMenuItem(
            title = option.title,
            // Closes the menu, then switches to the picked agent.
            onClick = remember(model, option) {
                {
                    setAgentMenuOpen(state, false)
                    model.chooseAgent(option)
                }
            },
            checked = option.key == selectedKey,
            enabled = true,
            subtitle = option.description.takeIf { it.isNotEmpty() },
        )
    }
}

/**
 * Starts a chat on the Mac from the composer text, passing a callback that
 * clears the composer.
 */
private fun startMacChatAction(
    model: AppModel,
    s: String,
    state: MutableState<String>,
) {
    // The composer text is read when the action runs, so the chat starts with what was typed at
    // that moment.
    model.startMacChat(
        composerText(
            state,
        ),
        s,
    ) { setComposerText(state, "") }
}
