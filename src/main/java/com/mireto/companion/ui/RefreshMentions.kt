/*
 * Refreshes the mention picker for the current text field value, passing the focus state and
 * whether the session can send.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.mireto.companion.remote.RemoteSession

suspend fun refreshMentions(picker: MentionPicker, session: RemoteSession, value: TextFieldValue, focused: MutableState<Boolean>) {
    picker.refresh(MentionSearch(session), value, focused.value, session.canSend)
}
