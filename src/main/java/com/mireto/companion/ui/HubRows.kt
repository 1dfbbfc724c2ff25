/*
 * Supplies theme colors and capped text sizing for hub rows, plus a text composable that pulses.
 * hubColors reads LocalCrystal and marks the theme dark from background luminance. Shimmer sizes
 * its text through hs, so it grows with the system font scale only up to 1.3×.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal
import kotlin.ranges.coerceAtMost

private const val bodyX = 36

private val rowShape = RoundedCornerShape(12.dp)

@Composable
internal fun hubColors(): HubColors {
    val c = LocalCrystal.current
    // A background with luminance below 0.5 counts as dark; pure black at 0 is dark, white at 1 is
    // not.
    val dark = c.background.luminance() < 0.5f
    // Keyed on c alone, because dark is computed from c and so changes only when c does.
    return remember(c) {
        HubColors(dark, c.text, c.secondary, c.blue, c.red)
    }
}

/** Text size that follows the system font scale only up to 1.3×. */
@Composable
internal fun hs(size: Float): TextUnit {
    val scaled = size * LocalDensity.current.fontScale.coerceAtMost(1.3f)
    // Dividing by fontScale cancels the scaling that sp applies later. At fontScale 2.0 and size
    // 16, scaled is 20.8 and the result is 10.4.sp, which renders like 20.8 unscaled, that is
    // 1.3×.
    return (scaled / LocalDensity.current.fontScale).sp
}

/** Gently pulses (opacity breathes 0.45 → 1.0). */
@Composable
internal fun Shimmer(
    text: String,
    color: Color,
    size: Float,
    modifier: Modifier = Modifier,
    weight: FontWeight? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    maxLines: Int = 1,
    align: TextAlign? = null,
) {
    val t = rememberInfiniteTransition(label = "shimmer")
    // Alpha rises from 0.45 to 1 over 900 ms, then reverses, so each full cycle lasts 1.8 s.
    val alpha by t.animateFloat(
        initialValue = 0.45f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse),
        label = "shimmer",
    )
    // The alpha modifier fades the whole text, and text past maxLines ends in an ellipsis.
    Text(
        text, color = color, fontSize = hs(size), fontWeight = weight,
        letterSpacing = letterSpacing, maxLines = maxLines, overflow = TextOverflow.Ellipsis,
        textAlign = align, modifier = modifier.alpha(alpha),
    )
}
