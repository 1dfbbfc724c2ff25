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
        onAudio = { bytes -> gate.forward(bytes, socket) },
        onInputLevel = { level -> session.scope.launch { session.inputLevelUpdate(level, token) } },
        onOutputLevel = { level -> session.scope.launch { session.outputLevelUpdate(level, token) } },
        onSpeech = { slice -> session.scope.launch { session.speechUpdate(token, slice) } },
        onFailure = { message -> session.scope.launch { session.failureUpdate(message, token) } },
    )
}
