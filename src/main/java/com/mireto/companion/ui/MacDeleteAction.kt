/*
 * Stores a Mac entry's JSON and the row it came from in two shared states, setting both in one
 * call so they stay paired.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class MacDeleteAction(
    private val entry: SidebarEntry.Mac,
    private val row: ActionSheetSource,
    private val macDeletionState: MutableState<JSONObject?>,
    private val deletionSourceState: MutableState<ActionSheetSource?>,
) : () -> Unit {
    override fun invoke() {
        macDeletionState.value = entry.json
        deletionSourceState.value = row
    }
}
