package com.mireto.companion.voice.live

import com.mireto.companion.voice.SpeechSlice

/**
 * The call's microphone and speaker, as the session drives them: [start] opens both and feeds the
 * callbacks, [play] queues reply audio (16-bit PCM, 24 kHz mono), [stopSpeaking] drops what is
 * queued, [stop] closes everything.
 */
interface LiveAudioIO {
    /** Throws [LiveAudioError] with a user-facing message when the audio can't start. */
    fun start(
        onAudio: (ByteArray) -> Unit,
        onInputLevel: (Float) -> Unit,
        onOutputLevel: (Float) -> Unit,
        onSpeech: ((SpeechSlice?) -> Unit)?,
        onFailure: (String) -> Unit,
    )

    fun play(pcm: ByteArray)

    /** Whether reply audio with signal is still waiting to be heard. */
    fun hasPendingPlayback(): Boolean

    fun stopSpeaking()

    fun stop()
}
