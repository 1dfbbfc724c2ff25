/*
 * Stages a chat for deletion by recording the chat file and the action sheet row it came from,
 * then closes the chat menu by nulling its state.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

import com.mireto.companion.data.ChatFile

internal class DeleteChat(
    private val file: ChatFile,
    private val row: ActionSheetSource,
    private val deletion: MutableState<ChatFile?>,
    private val deletionSource: MutableState<ActionSheetSource?>,
    private val menu: MutableState<ChatFile?>,
) : () -> Unit {
    override fun invoke() {
        deletion.value = file
        deletionSource.value = row
        menu.value = null
    }
}
