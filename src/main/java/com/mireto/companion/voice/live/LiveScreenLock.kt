package com.mireto.companion.voice.live

/** Whether the screen is kept awake in a given phase of a live conversation. */
object LiveScreenLock {
    /**
     * The screen is kept awake only while connecting or active. Every other phase lets it sleep.
     */
    fun keepsAwake(phase: LiveVoiceSession.Phase): Boolean =
        phase == LiveVoiceSession.Phase.connecting || phase == LiveVoiceSession.Phase.active
}
