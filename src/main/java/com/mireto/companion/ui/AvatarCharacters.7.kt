/*
 * Draws a tappable circular download-progress button: a faint full-circle track, a filled arc
 * whose sweep follows an animated copy of the progress, and a small rounded stop square in the
 * centre. Pressing it dims it to half opacity, and its progress is exposed to accessibility
 * services as a percentage.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.mireto.companion.theme.LocalCrystal

// ── Download ring ──────────────────
/** Filling progress ring around a stop square; tapping it calls [onClick]. */
@Composable
fun DownloadRing(
    progress: Double,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onDark: Boolean = false,
    enabled: Boolean = true,
    label: String? = null,
) {
    val c = LocalCrystal.current
    val track = if (onDark) Color.White.copy(alpha = 0.3f) else c.stroke
    val fill = if (onDark) Color.White else c.blue
    // Progress is clamped to 0.02..1.0 before animating, so a sliver stays visible at zero. For
    // example, 0.0 becomes 0.02 and draws a 7.2° sweep; changes tween over 200 ms.
    val animated by animateFloatAsState(
        targetValue = progress.coerceIn(0.02, 1.0).toFloat(),
        animationSpec = tween(200),
        label = "download",
    )
    // This one interaction source feeds both the clickable and the pressed-state read, which
    // drives the alpha dimming in place of the disabled indication.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // This uses the raw, unclamped progress, so 0.456 reads "46 percent" and 1.2 reads "120
    // percent".
    val progressLabel = "${Math.round(progress * 100)} percent"
    Canvas(
        modifier
            .size(34.dp)
            .alpha(if (pressed) 0.5f else 1f)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                stateDescription = progressLabel
                // A content description is set only when a label is given; the percentage state is
                // always set.
                if (label != null) contentDescription = label
            },
    ) {
        // The 2dp inset is larger than half the 2.5dp stroke (1.25dp), so the round-capped ring
        // stays inside the canvas.
        val inset = 2.dp.toPx()
        val stroke = 2.5.dp.toPx()
        val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
        // The full track is drawn first so the fill arc paints over it.
        drawArc(
            color = track,
            startAngle = -90f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // The arc starts at 12 o'clock and sweeps clockwise. An animated value of 0.5 gives 180°.
        drawArc(
            color = fill,
            startAngle = -90f,
            sweepAngle = 360f * animated,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // Stop square in the fill color.
        val sq = 9.dp.toPx()
        drawRoundRect(
            color = fill,
            topLeft = Offset(center.x - sq / 2, center.y - sq / 2),
            size = Size(sq, sq),
            cornerRadius = CornerRadius(2.dp.toPx()),
        )
    }
}
