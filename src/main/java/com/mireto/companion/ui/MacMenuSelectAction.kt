/*
 * Stores this id in the shared Mac menu state; ClearMacMenuAction later resets it to null.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

internal class MacMenuSelectAction(
    private val id: String,
    private val macMenuState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        macMenuState.value = id
    }
}
