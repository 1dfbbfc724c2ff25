package com.mireto.companion.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.mireto.companion.voice.live.LiveVoiceSession

/** Reference to the screen's poke, bound to its session, tap callback and state. */
private class AvatarStagePokeNow(
    private val voice: LiveVoiceSession,
    private val tap: () -> Unit,
    private val lastPoke: MutableState<String?>,
    private val hops: MutableIntState,
) : () -> Unit {
    /**
     * Every call forwards the session, callback and state holders bound at construction.
     */
    override operator fun invoke() = avatarStageScreenPoke(voice, tap, lastPoke, hops)
}
