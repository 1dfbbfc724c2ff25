package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult

import com.mireto.companion.voice.live.LiveVoiceSession
import com.mireto.companion.voice.live.PuppyFeed

class AvatarStageScreenDispose(private val voice: LiveVoiceSession?) : DisposableEffectResult {
    // Naps are allowed again unless the voice session is still busy.
    override fun dispose() {
        // A missing session counts as idle and re-enables naps; a busy session skips the call.
        if (voice != null && voice.phase != LiveVoiceSession.Phase.idle) return
        PuppyFeed.allowNaps(true)
    }
}
