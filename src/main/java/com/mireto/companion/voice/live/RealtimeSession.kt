package com.mireto.companion.voice.live

/** Whether the call's realtime link is up; shares stop once it is [Disconnected]. */
sealed interface RealtimeSession {
    data object Connected : RealtimeSession

    data object Disconnected : RealtimeSession
}
