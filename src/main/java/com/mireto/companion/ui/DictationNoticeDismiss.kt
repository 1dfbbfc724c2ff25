/*
 * Wraps the dictation session's dismissError call as a plain no-argument callback.
 */
package com.mireto.companion.ui

import com.mireto.companion.voice.DictationSession

internal class DictationNoticeDismiss(private val dictation: DictationSession) : () -> Unit {
    override fun invoke() = dictation.dismissError()
}
