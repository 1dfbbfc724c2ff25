package com.mireto.companion.voice.live

import kotlinx.coroutines.launch

/**
 * Start the mic/speaker exchange with `session`'s callbacks wired; every session callback carries
 * `token` and runs on the session's scope.
 */
internal fun startLiveAudio(audio: LiveAudioIO, gate: LiveInputGate, socket: LiveConnection, session: LiveVoiceSession, token: Int) {
    // Audio chunks go straight through the gate on the calling thread. The other callbacks launch
    // on the session scope and carry `token` so handlers can tell which generation they belong to.
    audio.start(
        onChunk = { bytes -> gate.forward(bytes, socket) },
        onInputStream = { level -> session.scope.launch { handleInputLevel(session, level, token) } },
        onOutputStream = { level -> session.scope.launch { handleOutputLevel(session, level, token) } },
        onCompletedSpeech = { slice -> session.scope.launch { handleSpeechSlice(session, token, slice) } },
        onHeardPartial = { words -> session.scope.launch { handleTranscript(session, words, token) } },
    )
}
