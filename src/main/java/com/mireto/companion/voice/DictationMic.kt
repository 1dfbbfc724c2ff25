package com.mireto.companion.voice

/** The microphone behind live dictation. */
interface DictationMic {
    /**
     * May throw MicCapture.Failure instead of starting.
     */
    @Throws(MicCapture.Failure::class)
    fun start(onAudio: (ByteArray, Float) -> Unit, onInterrupted: () -> Unit)
    fun stop()
}
