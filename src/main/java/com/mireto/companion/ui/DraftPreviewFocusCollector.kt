package com.mireto.companion.ui

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// When the flow emits true while a refocus is pending, clears the flag and, if takes is set, requests
// focus. A failed request is ignored.
internal class DraftPreviewFocusCollector(
    private val preview: DraftPreview,
    private val scope: CoroutineScope,
    private val takes: State<Boolean>,
    private val requester: FocusRequester,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val dismissed = value
        // Only a dismissal with a pending refocus acts; other emissions leave the flag untouched.
        if (!dismissed || !preview.refocus) return
        preview.refocus = false
        if (takes.value) {
            // The failure is swallowed, so a missing focus target never stops collection.
            runCatching { requester.requestFocus() }
        }
    }
}
