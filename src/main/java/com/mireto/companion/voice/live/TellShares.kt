package com.mireto.companion.voice.live

/** Report the screen share state, then the camera share state. */
public fun tellShares(session: LiveVoiceSession) { session.tellScreenShare(); session.tellCameraShare() }
