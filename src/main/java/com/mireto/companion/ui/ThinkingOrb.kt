package com.mireto.companion.ui

import android.animation.ValueAnimator
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.OrbEngine
import com.mireto.companion.remote.OrbState
import com.mireto.companion.theme.LocalCrystal

/** Epoch for the orb clock — file-level so all instances share one clock. */
private val orbEpoch = System.nanoTime()

/**
 * The thinking orb: the shared animation engine, painted in gray
 * (inverted on dark backgrounds) inside a fixed 20dp design box,
 * centred in the canvas.
 * [dimmed] renders the orb at 0.6 alpha.
 */
@Composable
fun ThinkingOrb(
    state: OrbState,
    running: Boolean,
    modifier: Modifier = Modifier,
    dimmed: Boolean = false,
) {
    // A background luminance below 0.5 counts as dark, which makes grayOf invert every gray.
    val dark = LocalCrystal.current.background.luminance() < 0.5f
    // Animate only while running and while system animations are enabled;
    // the setting is read once per call site.
    val enabled = if (running) remember { ValueAnimator.areAnimatorsEnabled() } else false
    // Orb clock in seconds scaled by the preset speed. Reset per state.
    val time = remember(state) { mutableDoubleStateOf(0.6) }
    if (enabled) {
        // Keyed on state, so a state change restarts the loop with that preset's speed; the loop
        // stops once enabled is false and the effect leaves composition.
        LaunchedEffect(state) {
            val speed = OrbEngine.preset(state).speed
            var lastDraw = 0L
            while (true) {
                withFrameNanos { nanos ->
                    // Cap updates at roughly 30 fps.
                    if (nanos - lastDraw >= 33_000_000L) {
                        lastDraw = nanos
                        // Measured from the shared epoch, so orbs in the same state stay in phase;
                        // 2 s at speed 1.5 gives 3.0.
                        time.doubleValue = (nanos - orbEpoch) / 1e9 * speed
                    }
                }
            }
        }
    }
    Canvas(
        if (dimmed) modifier.alpha(0.6f) else modifier,
    ) {
        // Reading time inside the draw scope means each tick redraws only the canvas, not the
        // whole composable.
        val frame = OrbEngine.frame(state, time.doubleValue)
        val ds = 1.dp.toPx()
        val pad = 20f * ds
        // Centres the 20dp box: a 48dp canvas gives a 14dp offset. A canvas under 20dp gives a
        // negative offset.
        val ox = (size.width - pad) / 2f
        val oy = (size.height - pad) / 2f
        drawContext.transform.translate(ox, oy)
        try {
            for (l in frame.lines) {
                drawLine(
                    color = grayOf(dark, l.white, l.a),
                    start = Offset(l.x1.toFloat() * ds, l.y1.toFloat() * ds),
                    end = Offset(l.x2.toFloat() * ds, l.y2.toFloat() * ds),
                    strokeWidth = l.w.toFloat() * ds,
                )
            }
            for (d in frame.dots) {
                drawCircle(
                    color = grayOf(dark, d.white, d.a),
                    radius = d.r.toFloat() * ds,
                    center = Offset(d.x.toFloat() * ds, d.y.toFloat() * ds),
                )
            }
        } finally {
            // Undoes the translation even if drawing throws, so later draws in this scope are not
            // shifted.
            drawContext.transform.translate(-ox, -oy)
        }
    }
}

private fun grayOf(dark: Boolean, white: Double, a: Double): Color {
    // With dark set, white 0.2 draws as gray 0.8.
    val w = white.coerceIn(0.0, 1.0).toFloat()
    val g = if (dark) 1f - w else w
    return Color(g, g, g, a.coerceIn(0.0, 1.0).toFloat())
}
