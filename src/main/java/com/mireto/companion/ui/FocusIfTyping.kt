/*
 * Requests focus only while the call is typing, ignoring a null call and any focus failure.
 */
package com.mireto.companion.ui

import androidx.compose.ui.focus.FocusRequester

private suspend fun focusIfTyping(call: MacComposerCall?, focus: FocusRequester) {
    if (call?.typing != true) return
    runCatching { focus.requestFocus() }
}
