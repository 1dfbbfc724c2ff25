package com.mireto.companion.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mireto.companion.theme.Crystal
import com.mireto.companion.theme.LocalCrystal
import kotlinx.coroutines.delay

/** SF-Symbol mascots over a gradient. */
@Composable
fun Avatar(id: String, size: Dp, seed: Long = 0, modifier: Modifier = Modifier) {
    val avatar = avatarById(id)
    var speaking by remember { mutableStateOf(false) }
    // Restarts whenever seed changes, and also runs on first composition, so every new seed gives
    // 1100 ms of speaking state.
    LaunchedEffect(seed) { speaking = true; delay(1100); speaking = false }
    val beat = rememberInfinite("talk", 360)
    val scale = if (speaking) 1f + beat.value * 0.13f else 1f
    // ring stays 0 while idle, which keeps the ring boxes below out of the tree. With beat.value
    // at 1, ring is 1.18 and scale is 1.13.
    val ring = if (speaking) 1f + beat.value * 0.18f else 0f

    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            Modifier.fillMaxSize()
                .clip(CircleShape)
                .background(Brush.linearGradient(listOf(avatar.gradient.first, avatar.gradient.second))),
            contentAlignment = Alignment.Center,
        ) {
            if (avatar.isLogo) {
                MiretoCharacter(size = size * 0.82f)
            } else {
                Icon(
                    symbolVector(avatar.symbol)!!,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(size * 0.54f),
                )
            }
        }
        // Speaking rings
        if (ring > 0.01f) {
            Box(
                Modifier.size(size * ring).background(Color.White.copy(alpha = 0.30f * (1f - ring + 1f)), CircleShape),
            )
            Box(
                Modifier.size(size * ring).background(Color.White.copy(alpha = 0.10f + 0.12f * beat.value + 0f), CircleShape),
            )
        }
        // Speaking-state pip.
        Box(
            Modifier.size(size * 0.28f)
                .clip(CircleShape)
                .background(if (speaking) Color.White else Crystal.blue)
                .border(1.5.dp, Crystal.shell, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The sparkle shows only while idle; during speech the pip is plain white.
            if (!speaking) {
                Icon(symbolVector("sparkle")!!, null, tint = Color.White, modifier = Modifier.size(size * 0.15f))
            }
        }
        if (speaking) {
            Box(
                Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.06f), CircleShape).scale(scale),
            )
        }
    }
}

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
    val animated by animateFloatAsState(
        targetValue = progress.coerceIn(0.02, 1.0).toFloat(),
        animationSpec = tween(200),
        label = "download",
    )
    // indication is null, so the alpha dimming driven by this source is the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Built from the raw, unclamped progress, so 0.456 reads "46 percent" and 1.2 reads "120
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
                // Screen readers always get the percent; contentDescription is set only when label
                // is non-null.
                stateDescription = progressLabel
                if (label != null) contentDescription = label
            },
    ) {
        // The stroke is centred on the arc path, so half of its 2.5 dp width sits inside the 2 dp
        // inset and is not clipped at the canvas edge.
        val inset = 2.dp.toPx()
        val stroke = 2.5.dp.toPx()
        val arcSize = Size(size.width - inset * 2, size.height - inset * 2)
        drawArc(
            color = track,
            startAngle = -90f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = arcSize,
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // Drawn after the full-circle track so the fill paints over it.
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
