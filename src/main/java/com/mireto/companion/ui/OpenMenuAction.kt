/*
 * Callback that opens a menu by setting its shared flag true.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

private class OpenMenuAction(private val menu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { menu.value = true }
}
