/*
 * Copies the Mac entry's JSON into the shared rename state, replacing any value already held
 * there.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class MacRenameAction(
    private val entry: SidebarEntry.Mac,
    private val macRenameState: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() {
        macRenameState.value = entry.json
    }
}
