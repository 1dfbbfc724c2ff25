/*
 * Springs an offset to a target, suspending until the animation ends.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.ui.geometry.Offset

// Springs the preview to the target offset.
private suspend fun animateOffsetTo(offset: Animatable<Offset, AnimationVector2D>, target: Offset) {
    // Damping below 1 lets it overshoot slightly before settling.
    offset.animateTo(target, spring(dampingRatio = 0.8f, stiffness = 322f))
}
