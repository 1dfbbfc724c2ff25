package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * Plays one tap's reaction: a fast press-in (80 ms, FastOutSlowInEasing), then a
 * spring rebound to rest (damping 0.5, stiffness 195). Takes the [squish]
 * Animatable as a parameter so each caller animates its own track.
 */
internal suspend fun squishReaction(squish: Animatable<Float, AnimationVector1D>) {
    // animateTo suspends until it finishes, so the rebound always starts from 1f; a new animation
    // on the same Animatable cancels this one.
    squish.animateTo(1f, tween(80, easing = FastOutSlowInEasing))
    squish.animateTo(0f, spring(dampingRatio = 0.5f, stiffness = 195f))
}
