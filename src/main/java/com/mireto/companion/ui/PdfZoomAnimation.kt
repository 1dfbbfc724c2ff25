package com.mireto.companion.ui

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset

/**
 * Animates the zoom from [from] to the next double-tap step, placing the document around [pin] and
 * [point] on every frame, then records the zoom it landed on as settled.
 */
internal suspend fun animatePdfZoom(
    from: Float,
    pin: PdfPin,
    point: Offset,
    zoom: MutableFloatState,
    base: Float,
    inset: Float,
    list: LazyListState,
    document: PdfPages,
    pan: MutableFloatState,
    settled: MutableFloatState,
) {
  try {
    // The target is computed once from the start zoom, so every frame heads to the same step.
    val to = MediaZoom.pdfDoubleTap(from)
    animate(
        initialValue = from,
        targetValue = to,
        animationSpec = tween(durationMillis = 300),
    ) { scale, _ ->
      zoom.floatValue = scale
      // Re-placing after each frame keeps the pinned point under the tap while the zoom changes.
      placePdf(base, inset, list, document, zoom, pan, pin, point)
    }
  } finally {
    // Record where the zoom landed, also when the animation was cancelled.
    settled.floatValue = zoom.floatValue
  }
}
