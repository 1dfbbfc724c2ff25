package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * The 1.5 s auto-reset of the "copied" state after the copy tap, as an
 * awaitable step.
 */
internal class InviteCopiedReset(private val copied: MutableState<Boolean>) {
    suspend fun run() {
        // Waits 1500 ms; if cancelled during the wait, copied stays true.
        delay(1500)
        copied.value = false
    }
}
