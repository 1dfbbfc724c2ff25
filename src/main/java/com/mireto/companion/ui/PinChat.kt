/*
 * Pins the captured chat through the app model and then closes the chat menu by setting its state
 * to null.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

import com.mireto.companion.AppModel
import com.mireto.companion.data.ChatFile

internal class PinChat(
    private val app: AppModel,
    private val file: ChatFile,
    private val menu: MutableState<ChatFile?>,
) : () -> Unit {
    override fun invoke() {
        app.pin(file)
        menu.value = null
    }
}
