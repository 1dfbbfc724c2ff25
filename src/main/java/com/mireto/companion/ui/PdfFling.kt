/*
 * Moves the PDF through a decay animation on the fling axis, feeding each frame's step into
 * movePdf with the shared list, pan and zoom states.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Velocity

/**
 * Flings the PDF along the direction of [velocity], decaying from [speed] capped at the maximum
 * fling velocity.
 */
internal suspend fun PointerInputScope.pdfFling(
    velocity: Velocity,
    speed: Float,
    decay: DecayAnimationSpec<Float>,
    base: Float,
    list: LazyListState,
    pan: MutableFloatState,
    zoom: MutableFloatState,
) {
  // Dividing by speed scales the velocity to a direction, so velocity (300, 400) with speed 500
  // gives (0.6, 0.8).
  val direction = Offset(velocity.x, velocity.y) / speed
  var last = 0f
  Animatable(0f)
      .animateDecay(
          initialVelocity = speed.coerceAtMost(viewConfiguration.maximumFlingVelocity),
          animationSpec = decay,
      ) {
        // Only the growth since the previous frame is applied, because movePdf gets a step and not
        // the total distance.
        movePdf(base, list, pan, zoom, direction * (value - last))
        last = value
      }
}
