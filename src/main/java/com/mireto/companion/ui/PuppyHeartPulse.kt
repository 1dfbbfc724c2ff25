package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/**
 * Plays one heart "pop": scale snaps to 0.4 then springs to 1.0
 * (dampingRatio 0.7, stiffness 438.6). Takes the [scale] Animatable as a
 * parameter, same pattern as [squishReaction].
 */
internal suspend fun puppyHeartPulse(scale: Animatable<Float, AnimationVector1D>) {
    // Snapping first cancels any running spring, so every pulse restarts the full pop from 0.4.
    scale.snapTo(0.4f)
    scale.animateTo(1f, spring(dampingRatio = 0.7f, stiffness = 438.6f))
}
