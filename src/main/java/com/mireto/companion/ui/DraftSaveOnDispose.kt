package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult

import com.mireto.companion.AppModel

/**
 * The `DisposableEffect` onDispose work of the instructions page: saves the
 * draft to the app model.
 */
internal class DraftSaveOnDispose(
    private val draft: InstructionDraft,
    private val app: AppModel,
) : DisposableEffectResult {
    /**
     * Runs whenever the effect leaves composition, so every exit saves the draft.
     */
    override fun dispose() {
        draft.save(app)
    }
}
