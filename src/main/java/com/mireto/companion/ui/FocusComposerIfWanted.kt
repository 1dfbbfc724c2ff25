/*
 * Requests composer focus once when the session flags it, and clears the flag even if the request
 * throws.
 */
package com.mireto.companion.ui

import androidx.compose.ui.focus.FocusRequester

import com.mireto.companion.remote.RemoteSession

suspend fun focusComposerIfWanted(session: RemoteSession, focus: FocusRequester) {
    if (!session.composerFocusWanted) return
    runCatching { focus.requestFocus() }
    session.composerFocusWanted = false
}
