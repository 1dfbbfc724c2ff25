/*
 * Draws parts of an agent list in Compose: a spinning open arc as a busy marker, a card modifier
 * whose fill and border depend on whether the theme background is dark, and a card row that shows
 * a subagent group's headline above its entries. SubagentGroupRow styles itself with agentCard and
 * passes each entry, with the open callback, to SubagentLine. The headline shimmers while the
 * group reports itself active.
 */
package com.mireto.companion.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.SubagentGroup
import com.mireto.companion.theme.LocalCrystal
import org.json.JSONObject

@Composable
fun ArcSpinner(modifier: Modifier = Modifier, color: Color) {
    // The arc stays still when system animations are turned off.
    val reduce = remember {
        // This has no keys, so a change to the setting while the spinner stays composed is not
        // picked up.
        !ValueAnimator.areAnimatorsEnabled()
    }
    // The branch depends only on that fixed value, so the composable calls made here stay the same
    // on every recomposition.
    val transition = if (reduce) {
        null
    } else {
        rememberInfiniteTransition(label = "spinner")
    }
    // When animations are enabled, the angle runs linearly from 0 to 360 over 1000 ms and repeats,
    // one turn per second; when they are off it is null and the Canvas draws at 0 degrees.
    val angle: State<Float>? = transition?.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1_000, easing = LinearEasing),
        ),
        label = "spinner",
    )
    Canvas(modifier) {
        // The radius is 37.5% of the shorter side: on a 16 by 24 px canvas it is 6 px, giving a
        // centered 12 px box.
        val radius = size.minDimension * 0.375f
        // A 288 degree sweep leaves a 72 degree gap, which makes the rotation visible.
        rotate(angle?.value ?: 0f, center) {
            drawArc(
                color = color,
                startAngle = 0f,
                sweepAngle = 288f,
                useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(
                    width = 1.4.dp.toPx(),
                    cap = StrokeCap.Round,
                ),
            )
        }
    }
}

@Composable
internal fun Modifier.agentCard(corner: Dp, darkFill: Float): Modifier {
    val crystal = LocalCrystal.current
    // Only the red channel is checked, so a background counts as dark when its red is below 0.5.
    val isDark = crystal.background.red < 0.5f
    val shape = RoundedCornerShape(corner)
    // Clipping comes before the background, so the fill follows the rounded corners.
    return this
        .clip(shape)
        .background(Color.White.copy(alpha = if (isDark) darkFill else 0.6f))
        .border(
            1.dp,
            (if (isDark) Color.White else Color.Black).copy(alpha = 0.08f),
            shape,
        )
}

@Composable
fun SubagentGroupRow(group: SubagentGroup, open: (JSONObject) -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .agentCard(14.dp, 0.03f)
            .padding(bottom = 5.dp),
    ) {
        val label = group.getHeadline()
        val active = group.getActive()
        ShimmerText(
            text = label,
            shimmer = active,
            modifier = Modifier
                .padding(start = 13.dp, top = 9.dp, end = 13.dp)
                .height(16.dp)
                .semantics { heading() },
            fontSize = 12.sp,
        )
        Spacer(Modifier.height(2.dp))
        // Every entry gets the same 5 dp side inset and the same open callback.
        group.entries.forEach { entry ->
            SubagentLine(entry, Modifier.padding(horizontal = 5.dp), open)
        }
    }
}
