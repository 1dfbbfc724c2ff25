package com.mireto.companion.ui

import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Distance (px) from the viewport bottom edge to the bottom of the content — i.e.
 * how far the newest message is (≤ 0 itself, > 0 below). `Float.POSITIVE_INFINITY`
 * while the last item isn't among the visible items. Re-reads every time it's
 * called (reads `layoutInfo`, an observable Compose snapshot), so calling it
 * inside a snapshot flow makes that flow re-run whenever the layout itself
 * changes even though `firstVisibleItemIndex`/`firstVisibleItemScrollOffset`
 * didn't move.
 */
/** [px] pixels as dp, the unit [LatestFollow] measures distances in; infinity stays infinity. */
private fun Density.toDp(px: Float): Float = px / density

private fun LazyListState.pxToEnd(): Float {
    val l = layoutInfo
    val last = l.visibleItemsInfo.lastOrNull() ?: return Float.POSITIVE_INFINITY
    // An empty list has no visible items and also reports infinity through the line above.
    if (last.index != l.totalItemsCount - 1) return Float.POSITIVE_INFINITY
    // Positive while content still extends below the viewport. Example: offset 900 + size 200 +
    // padding 16 − viewportEnd 1000 = 116 px left to scroll.
    return (last.offset + last.size + l.afterContentPadding - l.viewportEndOffset).toFloat()
}

/**
 * The newest-content control that floats over the chat scroll area. An
 * arrow-down chip, centered at the bottom, that fades + scales in whenever
 * [LatestFollow] says it should show (`hasRows`/`finding` are computed by the
 * parent).
 *
 * Tapping it re-engages follow mode and then animates the list to the end.
 */
@Composable
fun BoxScope.LatestArrow(
    list: LazyListState,
    hasRows: Boolean,
    finding: Boolean,
    covered: Dp = 0.dp,
) {
    // Keyed on the list, so a new LazyListState starts with fresh follow state.
    val follow = remember(list) { LatestFollow() }
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()

    // Notify the state machine as soon as a drag begins, with the current
    // distance to the end.
    val dragged by list.interactionSource.collectIsDraggedAsState()
    LaunchedEffect(dragged) {
        // Only the start of a drag is reported; the release falls through to the scroll flow.
        if (dragged) follow.dragBegan(density.toDp(list.pxToEnd()))
    }

    // Feed every scroll or layout change to the state machine: whether the user
    // is reading (dragged since the list last came to rest) and whether the
    // list moved backward. Once the list is at rest, report the settled
    // distance to the end after 150ms.
    LaunchedEffect(list) {
        // Seeded with the current position so the first emission compares equal and is never
        // reported as backward.
        var before = Pair(list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset)
        var reading = false
        // Key carries the bottom metric alongside scroll position: the flow
        // must also re-run when content reflows *without* any scroll movement.
        snapshotFlow {
            // snapshotFlow skips values equal to the previous one, so the distance in this key
            // only forces re-emission; the distance passed on is re-read below.
            Triple(list.firstVisibleItemIndex, list.firstVisibleItemScrollOffset, list.pxToEnd()) to
                list.isScrollInProgress
        }.collectLatest { (position, scrolling) ->
            val (idx, off) = position.first to position.second
            // Only a smaller index, or the same index with a smaller offset, counts as backward;
            // an unchanged position is not backward.
            val backward = !((idx > before.first) || (idx == before.first && off >= before.second))
            before = idx to off
            // Reads the drag state as of this emission, not as of when the effect started.
            if (dragged) {
                reading = true
            } else if (!scrolling) {
                reading = false
            }
            // Scrolling without an active drag (a fling's own momentum) keeps
            // `reading` as it was.
            follow.scrolled(density.toDp(list.pxToEnd()), reading, backward)
            if (!scrolling) {
                delay(LatestFollow.REST_MS)
                // Re-sample after 150ms of rest; a newer emission cancels this.
                follow.settled(density.toDp(list.pxToEnd()))
            }
        }
    }
    val shows = follow.shows(hasRows, finding)

    // Present while `shows` OR while its fade-out is still animating, so a tap's
    // disappearance animates instead of popping.
    val fade by animateFloatAsState(
        targetValue = if (shows) 1f else 0f,
        animationSpec = tween(LatestFollow.FADE_MS, easing = EaseInOut),
        label = "latest",
    )
    // During the fade-out the chip stays drawn, but `clickable` is disabled by `shows`, so a
    // repeat tap does nothing.
    if (!shows && fade == 0f) return

    // A translucent drop shadow (6dp radius, 2dp down) grounds the circle; the
    // hairline uses the markdown theme's `strokeStrong`, and the glyph is an
    // arrow-down at 16dp. `LocalCrystal` picks the shadow strength and the
    // arrow color.
    val accent = LocalCrystal.current
    // Treats the theme as dark when the background's red channel is below half.
    val isDark = accent.background.red < 0.5f
    val l = rememberLookup()
    Box(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = LatestFollow.INSET_DP.dp + covered)
            .graphicsLayer {
                this.alpha = fade
                // Scale follows the fade from 0.8 to 1; at fade 0.5 the chip is drawn at 0.9.
                val s = LatestFollow.HIDDEN_SCALE + (1f - LatestFollow.HIDDEN_SCALE) * fade
                scaleX = s
                scaleY = s
            }
            .size(LatestFollow.SIZE_DP.dp)
            .dropShadow(
                CircleShape,
                Shadow(
                    radius = 6.dp,
                    color = if (isDark) Color.Black.copy(alpha = 0.5f) else Color(0xFF18181B).copy(alpha = 0.14f),
                    offset = DpOffset(0.dp, 2.dp)
                )
            )
            .clip(CircleShape)
            .background(ios.menu)
            .border(1.dp, LocalMarkdownColors.current.strokeStrong, CircleShape)
            .testTag("latest-arrow")
            .semantics { contentDescription = l("Scroll to the latest message") }
            .clickable(enabled = shows, role = Role.Button) {
                // Re-engage following before the scroll animation starts.
                follow.followLatest()
                scope.launch {
                    // Kept in pixels here, because animateScrollBy scrolls by pixels; the state
                    // machine gets dp.
                    val d = list.pxToEnd()
                    // A finite distance animates a scroll by exactly that much;
                    // an infinite one means the last item isn't visible yet, so
                    // animate to its index with a large offset to reach its end.
                    if (d.isFinite()) {
                        // A damping ratio of 1 keeps the spring from overshooting past the end.
                        list.animateScrollBy(d, spring(dampingRatio = 1f, stiffness = LatestFollow.SPRING_STIFFNESS))
                    } else if (list.layoutInfo.totalItemsCount > 0) {
                        list.animateScrollToItem(list.layoutInfo.totalItemsCount - 1, Int.MAX_VALUE / 2)
                    }
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            IosGlyphs.arrowDown,
            contentDescription = null,
            tint = accent.text,
            modifier = Modifier.size(16.dp),
        )
    }
}
