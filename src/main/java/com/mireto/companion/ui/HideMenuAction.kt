/*
 * Callback that closes a menu by setting its shared flag false.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

private class HideMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = false }
}
