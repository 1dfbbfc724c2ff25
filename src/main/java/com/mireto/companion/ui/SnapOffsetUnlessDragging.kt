package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

// Snaps the preview to its place unless it is being dragged.
private suspend fun snapOffsetUnlessDragging(
    offset: Animatable<Offset, AnimationVector2D>,
    place: Offset,
    dragging: MutableState<Boolean>,
) {
    // Skipped while dragging so a new place doesn't jerk the preview away from the finger.
    if (!dragging.value) offset.snapTo(place)
}
