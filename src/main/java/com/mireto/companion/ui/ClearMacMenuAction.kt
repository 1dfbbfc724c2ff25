/*
 * Resets the shared Mac menu state to null, undoing what MacMenuSelectAction stores there.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

internal class ClearMacMenuAction(
    private val macMenuState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        macMenuState.value = null
    }
}
