package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector2D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Card → its current corner, with a spring.
 */
suspend fun snapToCorner(
    offset: Animatable<Offset, AnimationVector2D>,
    corner: MutableState<CameraPreviewPlace.Corner>,
    safe: WindowInsets,
    density: Density,
    direction: LayoutDirection,
    width: Float,
    height: Float,
    unit: Float,
) = offset.animateTo(
    cameraPreviewOrigin(safe, density, direction, width, unit, height, corner.value),
    spring(0.8f, 322f),
)
