/*
 * Wraps content in a box that turns nested-scroll pulls into a refresh trigger and paints a
 * spinner of rotated lines above the content. One IosRefreshControl is remembered per composition.
 * It receives the nested scroll events, is given the box height and the density, and is driven by
 * begin or end whenever the refreshing flag changes. Each frame, drawBehind reads the control's
 * fields to place, rotate, scale and fade the lines, while a graphicsLayer shifts the content by
 * the same visible distance.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled
import kotlin.math.PI

/**
 * iOS-style pull-to-refresh container. The drag state lives in [IosRefreshControl], which
 * also serves as the nested scroll connection; the eight-spoke spinner is drawn behind the
 * content, which is shifted down by the visible pull distance. See [IosRefreshMath].
 */
@Composable
fun IosRefreshBox(
    refreshing: Boolean,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val hapticsOn = LocalHapticsEnabled.current
    // The theme counts as dark when the background's red channel is below half, so a red of 0.1
    // selects the dark tint.
    val isDarkTheme = LocalCrystal.current.background.red < 0.5f
    val tint = IosRefreshMath.tint(isDarkTheme)

    // rememberUpdatedState lets the lambdas inside the control, which is remembered only once,
    // read the newest values. A null haptic makes pop skip feedback when haptics are off.
    val currentHaptic by rememberUpdatedState(if (hapticsOn) haptic else null)
    val currentOnRefresh by rememberUpdatedState(onRefresh)
    val currentRefreshing by rememberUpdatedState(refreshing)

    // Created once; the callbacks read the latest haptic, onRefresh and refreshing values.
    val control = remember {
        IosRefreshControl(
            scope = scope,
            pop = {
                currentHaptic?.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                currentOnRefresh()
            },
            refreshing = { currentRefreshing },
        )
    }
    // This is reassigned on every recomposition so that later pixel and dp conversions use the
    // current density.
    control.density = LocalDensity.current.density

    // Keyed on refreshing, so the effect restarts only when the flag flips.
    LaunchedEffect(refreshing) {
        if (refreshing) {
            control.begin()
        } else {
            control.end()
        }
    }

    // onSizeChanged records the height used for maxSnap. clipToBounds keeps the spinner and the
    // shifted content inside the box. nestedScroll routes scroll deltas to the control.
    Box(
        modifier = modifier
            .onSizeChanged { control.height = it.height.toFloat() }
            .clipToBounds()
            .drawBehind {
                // visible is in pixels, so 60px at density 2 gives 30dp.
                val shown = control.visible / density
                val idle = control.phase == IosRefreshControl.Phase.Idle
                // While idle, pulls shorter than 5dp draw nothing.
                if (idle && shown < 5f) return@drawBehind

                val spring = control.stiffness
                // With a stiffness of 0, endSpin jumps straight to 1 instead of following the
                // spring curve of these seconds.
                val s = control.spinMs / 1000f
                val endSpin = if (idle) 0f
                    else if (spring == 0f) 1f else IosRefreshMath.spring(s, spring)
                val reveal = if (idle) 0f else IosRefreshMath.easeInOut
                    .transform(minOf(control.shownAtPop + s, 1f))
                val tick = if (idle) 0 else IosRefreshMath.tick(control.spinMs)
                val baseSpin = if (idle) 0f
                    else endSpin * IosRefreshMath.turn + control.away.value * IosRefreshMath.turn
                // baseSpin is converted from radians to degrees, and each tick adds a whole 45°
                // step, so tick 2 adds 90°.
                val spinAngle = baseSpin * 180f / PI.toFloat() + tick * 45f

                val bloom = control.bloom.value
                // A bloom of 1 widens the lines by 20%, lengthens them by 20% and adds 2 to the
                // radius.
                val grow = 1f + 0.2f * bloom
                val strokeW = grow * IosRefreshMath.seedWidth
                val radius = bloom * 2f + IosRefreshMath.seedRadius
                val lineLen = grow * 5f

                val maxShown = IosRefreshMath.maxSnap(control.height / density)
                // This is the fraction of the largest snap distance, so pulling exactly to
                // maxShown gives 1.
                val revealProgress = shown / maxShown
                // Half the stroke width is trimmed from each end so the round caps stay within
                // radius ± lineLen.
                val capTrim = strokeW / 2f
                val center = Offset(size.width / 2f, IosRefreshMath.centerY(shown).dp.toPx())

                withTransform({ rotate(spinAngle, center) }) {
                    // As away approaches 1, the spinner shrinks to 0.001 of its size, never
                    // exactly 0.
                    val shrink = 1f - control.away.value * 0.999f
                    withTransform({ scale(shrink, shrink, center) }) {
                        for (idx in 0 until IosRefreshMath.seeds) {
                            // While idle, opacity follows pull progress. Otherwise it follows the
                            // spin and reveal values.
                            val alpha = if (idle) IosRefreshMath.revealAlpha(revealProgress, idx)
                                else IosRefreshMath.spinAlpha(endSpin, idx, reveal)
                            // Fully transparent lines are skipped.
                            if (alpha <= 0f) continue
                            // Each index sits 45° further around the center.
                            withTransform({ rotate(idx * 45f, center) }) {
                                drawLine(
                                    color = tint.copy(alpha = tint.alpha * alpha),
                                    start = Offset(center.x, center.y - ((radius - lineLen) + capTrim).dp.toPx()),
                                    end = Offset(center.x, center.y - ((radius + lineLen) - capTrim).dp.toPx()),
                                    strokeWidth = strokeW.dp.toPx(),
                                    cap = StrokeCap.Round,
                                )
                            }
                        }
                    }
                }
            }
            .nestedScroll(control)
            // Pointer input node with an empty handler.
            .pointerInput(Unit) { },
        propagateMinConstraints = true,
    ) {
        // The content slides down with the pull.
        Box(
            modifier = Modifier.graphicsLayer { translationY = control.visible },
            propagateMinConstraints = true,
        ) {
            // The content is laid out normally, and only its drawing is offset by visible pixels.
            content()
        }
    }
}
