/*
 * Click action that flips the held boolean state on each call.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

private class ToggleAllProjects(private val state: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { state.value = !state.value }
}
