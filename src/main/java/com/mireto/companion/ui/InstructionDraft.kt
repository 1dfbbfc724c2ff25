package com.mireto.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.AppModel
import com.mireto.companion.data.Instructions

/** An editable copy of the instructions and their on/off switch, kept against a
 *  baseline, and [owner], the account the draft belongs to. It saves only while
 *  that account is the current one. */
class InstructionDraft(value: Instructions, private val owner: String?) {
    var text by mutableStateOf(value.text)
    var enabled by mutableStateOf(value.enabled)
    private var baseline by mutableStateOf(value)

    /**
     * Comparing against the baseline means that editing back to it counts as unchanged.
     */
    val changed get() = text != baseline.text || enabled != baseline.enabled

    /** Take a new value as the baseline, but only while unchanged, so edits in
     *  progress are kept. */
    fun receive(value: Instructions) {
        // New values are ignored while there are edits, so the user's text is never overwritten.
        if (!changed) {
            baseline = value
            text = value.text
            enabled = value.enabled
        }
    }

    /** Write the draft back, but only while changed and only if the draft belongs to
     *  the current account — see [owner]. */
    fun save(app: AppModel) {
        // A draft made under another account never writes, even if it is changed.
        if (changed && owner == app.account.userId) {
            app.setInstructions(text, enabled)
            // Take the model's stored value as the new baseline.
            baseline = app.instructions
        }
    }
}
