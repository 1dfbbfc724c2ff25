/*
 * Callback bound to one chat file that asks the app model to open that chat when invoked.
 */
package com.mireto.companion.ui

import com.mireto.companion.AppModel
import com.mireto.companion.data.ChatFile

private class OpenChat(
    private val app: AppModel,
    private val file: ChatFile,
) : () -> Unit {
    override fun invoke() {
        app.openChat(file)
    }
}
