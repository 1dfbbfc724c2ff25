package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult

import com.mireto.companion.AppModel

/**
 * The pair sheet's onDispose work: clears the account mismatch marker.
 */
internal class AccountMismatchClear(
    private val app: AppModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs on every way the sheet leaves composition, not only explicit closes.
        app.accountMismatch = null
    }
}
