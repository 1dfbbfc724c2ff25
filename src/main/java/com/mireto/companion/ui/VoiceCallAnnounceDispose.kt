package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import com.mireto.companion.AppModel

// Puts back the no-op announce hook when the effect leaves the composition.
internal class VoiceCallAnnounceDispose(private val app: AppModel) : DisposableEffectResult {
    override fun dispose() {
        // Replacing the hook rather than dropping it keeps announce callable after the effect
        // ends.
        app.announce = VoiceCallHooksAnnounceReset
    }
}

// Announce hook that does nothing.
private val VoiceCallHooksAnnounceReset: (String) -> Unit = {}
