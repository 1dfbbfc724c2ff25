package com.mireto.companion.ui

import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.progressSemantics
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.mireto.companion.theme.LocalCrystal

/** An iOS-style activity indicator: eight rounded spokes around a gear whose
 *  opacities step round the ring on a frame clock, so the fade appears to rotate
 *  while the spokes themselves stay put. */
@Composable
fun IosSpinner(
    modifier: Modifier = Modifier,
    color: Color = LocalCrystal.current.secondary,
    large: Boolean = false,
) {
    val style = if (large) IosSpinnerMath.Style.LARGE else IosSpinnerMath.Style.MEDIUM
    val frame by produceState(0) {
        // The first frame's time becomes the zero point, so the spinner always starts on frame 0.
        val base = withInfiniteAnimationFrameMillis { it }
        // produceState's coroutine is cancelled when the spinner leaves composition, which ends
        // this loop. Equal frame indices don't invalidate the state.
        while (true) withInfiniteAnimationFrameMillis { value = IosSpinnerMath.frameAt(it - base) }
    }
    Canvas(modifier.progressSemantics().size(style.box.dp)) {
        // Spoke coordinates are in style units and are rescaled when the modifier gives the canvas
        // a size other than box.
        val k = size.minDimension / style.box
        repeat(IosSpinnerMath.spokes) { i ->
            val spoke = IosSpinnerMath.spoke(style, i)
            // frame is read inside the draw lambda, so a new frame only redraws and doesn't
            // recompose.
            drawLine(
                color.copy(alpha = color.alpha * IosSpinnerMath.alpha(frame, i)),
                Offset(spoke[0] * k, spoke[1] * k), Offset(spoke[2] * k, spoke[3] * k),
                style.thickness * k, StrokeCap.Round)
        }
    }
}
