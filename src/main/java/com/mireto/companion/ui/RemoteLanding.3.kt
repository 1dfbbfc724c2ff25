/*
 * Holds small getters and setters over Compose MutableState values, a chat search bar, and the
 * pull-to-refresh starter. refreshRemote sets the Boolean flag to true at once, then launches a
 * coroutine in the caller's scope. That coroutine hands the same state to the two-argument
 * refreshRemote overload.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.remote.ChatSearchHit
import com.mireto.companion.theme.LocalCrystal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each helper like this one only reads or writes the given state's value, so a caller that reads
 * it inside composition will recompose when it changes.
 */
private fun remotePageLambda2(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun remotePageLambda3(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun remotePageLambda5(state: MutableState<String>): String {
    return state.value
}

private fun remotePageLambda8(state: MutableState<Pair<String, List<ChatSearchHit>>>): Pair<String, List<ChatSearchHit>> {
    return state.value
}

internal fun remotePageLambda11(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun remotePageLambda12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun remotePageLambda14(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Used by refreshRemote to raise the refreshing flag before its coroutine starts.
 */
internal fun setRemoteRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
internal fun SearchRow(query: String, change: (String) -> Unit, cancel: () -> Unit, modifier: Modifier) {
    val crystal = LocalCrystal.current
    // Remembered so the same requester stays attached to the field across recompositions, which is
    // the one the effect below focuses.
    val focus = remember { FocusRequester() }
    Row(
        modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IosSearchField(
            value = query,
            onChange = change,
            placeholder = L("Search chats"),
            accessibility = L("Search chats"),
            modifier = Modifier.weight(1f),
            focusRequester = focus,
        )
        PressButton(
            onClick = cancel,
            modifier = Modifier.widthIn(min = 44.dp).height(44.dp),
        ) {
            Text(L("Cancel"), color = crystal.text, fontSize = 15.sp, maxLines = 1)
        }
    }
    // Give focus on open for immediate typing.
    LaunchedEffect(Unit) {
        // requestFocus throws if the requester is not yet attached to a focusable node, so a
        // failure here is ignored rather than crashing composition.
        runCatching { focus.requestFocus() }
    }
}

internal fun refreshRemote(scope: CoroutineScope, state: MutableState<Boolean>, model: AppModel) {
    // Set synchronously so the UI shows refreshing before the launched coroutine is dispatched.
    setRemoteRefreshing(state, true)
    scope.launch(block = RemotePageLaunchBlock(model, state))
}

// The pull-to-refresh coroutine: refreshes the remote list, then clears the flag.
private fun RemotePageLaunchBlock(model: AppModel, state: MutableState<Boolean>): suspend CoroutineScope.() -> Unit =
    { refreshRemote(model, state) }
