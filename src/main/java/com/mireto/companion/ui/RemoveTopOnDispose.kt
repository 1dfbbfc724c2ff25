package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import com.mireto.companion.remote.PendingMessage

/** Forgets the row's last-known position once no row holds the message. */
class RemoveTopOnDispose(
    private val tops: MutableMap<String, Float>,
    private val message: PendingMessage,
) : DisposableEffectResult {
    override fun dispose() {
        // Entries are keyed by message id; removing an id that is already gone does nothing.
        tops.remove(message.id)
    }
}
