package com.mireto.companion.ui

import com.mireto.companion.voice.DictationSession

/** Cancels the in-flight dictation session. */
internal class DictationSwapCancel(private val dictation: DictationSession) : () -> Unit {
    /**
     * Keeps no state; every call cancels the same session.
     */
    override fun invoke() = dictation.cancel()
}
