package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

import com.mireto.companion.voice.live.PhoneShares

/** Turns 90° away, flips the camera while edge-on, then turns in from -90° to rest. */
internal suspend fun flipTurn(turn: Animatable<Float, AnimationVector1D>, shares: PhoneShares) {
    turn.animateTo(90f, tween(175))
    // Switched at 90°, while the card is edge-on and shows nothing.
    shares.flip()
    // Still edge-on, so the jump is unseen and the turn continues the same way.
    turn.snapTo(-90f)
    turn.animateTo(0f, tween(175))
}
