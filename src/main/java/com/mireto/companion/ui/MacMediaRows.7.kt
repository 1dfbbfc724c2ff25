/*
 * Draws small media-row pieces in Compose: a type badge for a RemoteMedia, a round download button
 * that turns into a spinning progress ring while a progress value is present, and a divider
 * colour. Text and icon tints come from the current LocalCrystal value, and fills and strokes come
 * from ios.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors

/** 「类型徽章」：PDF 红色、web 地球、其余 badge + 中性描边。 */
@Composable
fun FileBadge(media: RemoteMedia, compact: Boolean, modifier: Modifier = Modifier) {
    val c = LocalCrystal.current
    // Red styling applies only to non-web PDFs, so an item flagged both web and PDF still gets the
    // neutral look and the globe icon.
    val red = media.isPDF && !media.isWeb
    // Only neutral badges get the 1dp border; red badges rely on their fill alone.
    Box(
        modifier
            .clip(RoundedCornerShape(7.dp))
            .background(if (red) LocalMarkdownColors.current.redFill else ios.controlFill)
            .then(if (red) Modifier else Modifier.border(1.dp, ios.strokeControl, RoundedCornerShape(7.dp))),
        contentAlignment = Alignment.Center,
    ) {
        // The web check comes first, so a web item never shows its badge text.
        if (media.isWeb) {
            Icon(Icons.Outlined.Language, null, Modifier.size(if (compact) 15.dp else 18.dp), tint = c.secondary)
        } else {
            // Compact mode shrinks the font from 10sp to 8.5sp and the line height from 12sp to
            // 10sp; maxLines keeps the badge on a single line.
            Text(
                media.badge,
                fontSize = if (compact) 8.5.sp else 10.sp,
                fontWeight = FontWeight.Bold,
                color = if (red) c.red else c.secondary,
                lineHeight = if (compact) 10.sp else 12.sp,
                maxLines = 1,
            )
        }
    }
}

/** 下载圆钮：未下载 → 蓝底下载箭头；下载中 → 蓝底白环进度（旋转）+ ×。 */
@Composable
internal fun DownloadRing(progress: Double?, side: Dp) {
    val c = LocalCrystal.current
    Box(
        Modifier.size(side).clip(CircleShape).background(c.blue),
        contentAlignment = Alignment.Center,
    ) {
        // A null progress means no download is running, so only the arrow shows; any non-null
        // value, including 0, switches to the ring and the close icon.
        if (progress != null) {
            // The lower clamp keeps a visible arc at zero progress (0.04 × 360 = 14.4°), values
            // above 1 draw a full circle, and the animation smooths jumps between updates.
            val animated by animateFloatAsState(progress.toFloat().coerceIn(0.04f, 1f), label = "download")
            val t = rememberInfiniteTransition(label = "spin")
            // Turns once every 1600 ms at constant speed, forever; because rotation is applied to
            // the whole canvas layer, the arc's top start point spins too.
            val angle by t.animateFloat(
                0f,
                360f,
                infiniteRepeatable(tween(1600, easing = LinearEasing)),
                label = "angle",
            )
            Canvas(Modifier.fillMaxSize().graphicsLayer { rotationZ = angle }) {
                val sw = 2.dp.toPx()
                // The radius is inset 4dp from half the shorter side; a 28dp button gives r = 14 −
                // 4 = 10dp.
                val r = (size.minDimension / 2f) - 4.dp.toPx()
                val topLeft = Offset(center.x - r, center.y - r)
                // Faint full-circle track underneath, so the unfilled part of the ring stays
                // visible.
                drawCircle(Color.White.copy(alpha = 0.3f), radius = r, style = Stroke(sw))
                drawArc(
                    Color.White,
                    startAngle = -90f,
                    sweepAngle = animated * 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = Size(r * 2, r * 2),
                    style = Stroke(width = sw, cap = StrokeCap.Round),
                )
            }
        }
        // Drawn after the canvas and outside its graphics layer, so it sits on top and does not
        // rotate; at 0.58 of the side, a 28dp button gets a 16.24dp icon.
        Icon(
            if (progress != null) Icons.Rounded.Close else Icons.Rounded.ArrowDownward,
            null,
            Modifier.size(side * 0.58f),
            tint = Color.White,
        )
    }
}

/**
 * Returns ios.strokeDivider unchanged.
 */
@Composable
internal fun densityDividerColor(): Color = ios.strokeDivider
