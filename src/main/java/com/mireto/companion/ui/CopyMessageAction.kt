/*
 * Callback that closes a menu and copies the message to the system clipboard as plain text.
 */
package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState

import com.mireto.companion.remote.Mention

private class CopyMessageAction(private val context: Context, private val askText: String, private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Closes the menu before copying, and the clip holds Mention.readable(askText), not
        // askText itself.
        menu.value = false
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("Mireto message", Mention.readable(askText)))
    }
}
