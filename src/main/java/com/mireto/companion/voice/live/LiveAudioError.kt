package com.mireto.companion.voice.live

/** Call audio could not start or went away; [message] is shown to the user as it is. */
class LiveAudioError(message: String) : Exception(message)
