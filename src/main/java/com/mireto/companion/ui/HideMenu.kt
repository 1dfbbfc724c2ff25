/*
 * Closes the chat menu by setting the shared menu state to null when invoked.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

import com.mireto.companion.data.ChatFile

private class HideMenu(
    private val menu: MutableState<ChatFile?>,
) : () -> Unit {
    override fun invoke() {
        menu.value = null
    }
}
