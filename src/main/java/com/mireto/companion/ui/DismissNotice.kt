/*
 * Callback object that passes a no-argument invocation on to the live voice session's
 * dismissNotice.
 */
package com.mireto.companion.ui

import com.mireto.companion.voice.live.LiveVoiceSession

private class DismissNotice(
    private val session: LiveVoiceSession,
) : () -> Unit {
    override fun invoke() {
        session.dismissNotice()
    }
}
