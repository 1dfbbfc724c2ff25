package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

import com.mireto.companion.AppModel

/**
 * The invites reload plus its unconditional "done": the finally always lands,
 * even if the load fails or is cancelled.
 */
internal class InvitesRefresh(
    private val app: AppModel,
    private val refreshing: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // join waits for the reload; if this coroutine is cancelled, finally still clears
            // refreshing.
            app.refreshInvites().join()
        } finally {
            refreshing.value = false
        }
    }
}
