/*
 * Wraps Compose state writes and one read in plain functions; each setter replaces the held value
 * outright, and the flag reader returns the current Boolean.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.mireto.companion.remote.ChatSearchHit

// Small state-update callbacks for the remote landing screens.
private fun updateRemotePageText(state: MutableState<String>, next: String) {
    state.value = next
}

/**
 * Sets the text and its hits as one Pair, so readers see both change together.
 */
private fun updateRemotePageResults(
    state: MutableState<Pair<String, List<ChatSearchHit>>>,
    next: Pair<String, List<ChatSearchHit>>
) {
    state.value = next
}

private fun isMacChatRowFlagSet(state: State<Boolean>): Boolean =
    state.value

private fun updateComposerText(state: MutableState<String>, next: String) {
    state.value = next
}
