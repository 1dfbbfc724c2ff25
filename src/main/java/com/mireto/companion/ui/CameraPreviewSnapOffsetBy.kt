package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.ui.geometry.Offset

/**
 * Moves the card at once by a slice of the finger's movement.
 */
suspend fun snapOffsetBy(offset: Animatable<Offset, AnimationVector2D>, amount: Offset) =
    offset.snapTo(offset.value + amount)
