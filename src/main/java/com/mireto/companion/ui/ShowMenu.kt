/*
 * Opens the chat menu for one chat by storing that chat file in the shared menu state.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

import com.mireto.companion.data.ChatFile

private class ShowMenu(
    private val file: ChatFile,
    private val menu: MutableState<ChatFile?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = file
    }
}
