/*
 * Starts renaming a chat by storing its file in the rename state and then closing the chat menu by
 * nulling the menu state.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

import com.mireto.companion.data.ChatFile

internal class RenameChat(
    private val file: ChatFile,
    private val rename: MutableState<ChatFile?>,
    private val menu: MutableState<ChatFile?>,
) : () -> Unit {
    override fun invoke() {
        rename.value = file
        menu.value = null
    }
}
