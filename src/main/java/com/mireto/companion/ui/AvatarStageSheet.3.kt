/*
 * Draws a bottom sheet whose height animates among hidden (zero), half and large, following the
 * shown and large flags of AvatarSheetState. One Animatable holds the height and is shared by
 * three things: the target animation, a drag on the handle and header, and a nested-scroll
 * connection on the body. Each of these passes drag deltas to dragSheet and release velocities to
 * settleSheet. A black scrim darkens as the sheet rises past half height, and tapping it calls
 * state.dismiss().
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import com.mireto.companion.theme.LocalCrystal
import kotlin.math.abs

@Composable
fun AvatarStageSheet(
    state: AvatarSheetState,
    stageHeight: Float,
    topInset: Float,
    modifier: Modifier = Modifier,
) {
    val crystal = LocalCrystal.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val halfHeight = stageHeight * AvatarSheetState.HALF
    // largeHeight is never below halfHeight. If topInset leaves less room than the half height,
    // the large state is the same height as half.
    val largeHeight = maxOf(halfHeight, stageHeight - topInset)
    // The height is remembered at zero, so the first show animates up from the bottom.
    val height = remember { Animatable(0f) }
    val target = if (!state.shown) 0f else if (state.large) largeHeight else halfHeight
    val spec = spring<Float>(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)

    // Keying on target restarts the animation whenever the state flags or sizes change, and this
    // cancels any running animation.
    LaunchedEffect(target) { height.animateTo(target, spec) }

    // 700dp in pixels is the fling speed passed to settleSheet with each release.
    val fastFling = with(density) { 700.dp.toPx() }

    // Nothing is drawn only when the sheet is both hidden and fully collapsed. While it closes,
    // the height is still above zero, so it keeps drawing until the animation reaches zero.
    if (height.value <= 0f && !state.shown) return

    // The floor of 1 keeps the division below finite when large equals half.
    val range = (largeHeight - halfHeight).coerceAtLeast(1f)
    // With half 500, large 900 and height 700, the ratio is 200/400 = 0.5, giving alpha 0.2. At or
    // below half height the alpha is 0 and the scrim box is skipped.
    val scrim = ((height.value - halfHeight) / range).coerceIn(0f, 1f) * 0.4f

    Box(modifier.fillMaxSize()) {
        if (scrim > 0f) {
            val scrimSource = remember { MutableInteractionSource() }
            // The scrim has no click indication, and its semantics are cleared so accessibility
            // services skip it.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = scrim))
                    .clickable(interactionSource = scrimSource, indication = null) { state.dismiss() }
                    .clearAndSetSemantics { },
            )
        }

        // Upward user scroll grows the sheet before the body scrolls; downward scroll the body
        // leaves unconsumed shrinks it.
        val nested = remember {
            object : NestedScrollConnection {
                override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                    // Only upward user scroll, where y is negative, can grow the sheet before the
                    // body scrolls.
                    if (source != NestedScrollSource.UserInput || available.y >= 0f) return Offset.Zero
                    val cap = if (state.large) largeHeight else halfHeight
                    if (height.value >= cap) return Offset.Zero
                    // Both values are negative here, so maxOf takes the smaller gap. With height
                    // 800, cap 900 and available -150, dy is -100, and the remaining -50 goes to
                    // the body.
                    val dy = maxOf(available.y, height.value - cap)
                    scope.dragSheet(height, largeHeight, dy)
                    return Offset(0f, dy)
                }

                override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                    // Positive y here is downward scroll the body could not use.
                    if (source != NestedScrollSource.UserInput || available.y <= 0f) return Offset.Zero
                    scope.dragSheet(height, largeHeight, available.y)
                    // All of that leftover is consumed.
                    return Offset(0f, available.y)
                }

                override suspend fun onPreFling(available: Velocity): Velocity {
                    val cap = if (state.large) largeHeight else halfHeight
                    // A sheet resting within 1px of its cap lets the body keep the fling.
                    // Otherwise settleSheet takes the velocity and the whole fling is consumed.
                    if (abs(height.value - cap) < 1f) return Velocity.Zero
                    scope.settleSheet(height, halfHeight, largeHeight, fastFling, state, spec, available.y)
                    return available
                }
            }
        }

        // The column's height comes from the Animatable, so every frame of drag or animation
        // resizes it.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(with(density) { height.value.toDp() })
                .shadow(
                    elevation = 16.dp,
                    shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                    clip = false,
                    ambientColor = Color.Black.copy(alpha = 0.2f),
                    spotColor = Color.Black.copy(alpha = 0.2f),
                )
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(crystal.card)
                .pointerInput(Unit) { awaitPointerEventScope { awaitPointerEvent(PointerEventPass.Initial) } }
                .testTag("avatarSheet"),
        ) {
            // Drags on the handle and header send deltas the same way nested scroll does.
            val handleDrag = rememberDraggableState { dy -> scope.dragSheet(height, largeHeight, dy) }
            Box(
                Modifier
                    .fillMaxWidth()
                    .draggable(handleDrag, Orientation.Vertical, onDragStopped = { velocity ->
                        scope.settleSheet(height, halfHeight, largeHeight, fastFling, state, spec, velocity)
                    }),
            ) {
                Box(Modifier.align(Alignment.TopCenter).clearAndSetSemantics { }) {
                    SheetHandle()
                }
                SheetHeader(state, Modifier.padding(start = 16.dp, end = 16.dp, top = 20.dp, bottom = 14.dp))
            }
            // weight(1f) gives the body all space below the header, and the nested-scroll
            // connection is attached to it.
            SheetBody(state, Modifier.weight(1f).nestedScroll(nested))
        }
    }
}
