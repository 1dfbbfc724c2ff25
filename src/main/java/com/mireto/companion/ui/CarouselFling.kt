/*
 * Snaps a pager fling to a single page. CarouselSnap picks the target page from the current pixel
 * position, a projected position and the velocity. A spring then animates from zero to the
 * remaining pixel distance, and each frame's delta is fed to scrollBy. motion.flinging is set for
 * the run, and the finally block clears it and calls ended even when the animation is cancelled or
 * throws.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.TargetedFlingBehavior
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.unit.Density
import kotlin.math.abs

/**
 * 轮播的甩动:用 [CarouselSnap] 选出落在哪一页,再用弹簧把到那一页的剩余距离滚完。
 */
@OptIn(ExperimentalFoundationApi::class)
internal class CarouselFling(
    private val state: PagerState,
    private val density: Density,
    private val motion: CarouselMotion,
    private val ended: () -> Unit,
) : TargetedFlingBehavior {
    override suspend fun ScrollScope.performFling(
        initialVelocity: Float,
        onRemainingDistanceUpdated: (Float) -> Unit,
    ): Float {
        // One page step in pixels, including the gap between pages.
        val pitch = (state.layoutInfo.pageSize + state.layoutInfo.pageSpacing).toFloat()
        val count = state.pageCount
        // With no laid-out pages or no pages there is nothing to snap to, so the whole velocity is
        // handed back unconsumed.
        if (pitch <= 0f || count == 0) return initialVelocity
        val from = state.position() * pitch
        // 速度换算成 dp/ms 交给 [CarouselSnap] 判断是否够劲翻页
        val page = CarouselSnap.page(
            from.toDouble(),
            (CarouselSnap.projection(initialVelocity) + from).toDouble(),
            (initialVelocity / density.density / 1000f).toDouble(),
            pitch.toDouble(),
            count,
        )
        motion.flinging = true
        try {
            var scrolled = 0f
            // Remaining pixels to travel; for example, pitch 300, from 450 and page 2 give 150.
            val target = page * pitch - from
            onRemainingDistanceUpdated(target)
            // The animation starts at 0 with the fling velocity, so the spring continues the
            // finger's motion.
            AnimationState(initialValue = 0f, initialVelocity = initialVelocity).animateTo(
                targetValue = target,
                animationSpec = spring(stiffness = 400f, visibilityThreshold = 1f),
                sequentialAnimation = true,
            ) {
                // The animated value is cumulative, so only the part not yet scrolled is passed to
                // scrollBy.
                val delta = value - scrolled
                val consumed = scrollBy(delta)
                scrolled += consumed
                onRemainingDistanceUpdated(target - scrolled)
                // 滚不动了(到了边)就提前停下
                if (abs(delta - consumed) > 0.5f) cancelAnimation()
            }
        } finally {
            // Reports zero remaining distance whether the fling finished, stopped at an edge or
            // was cancelled.
            onRemainingDistanceUpdated(0f)
            motion.flinging = false
            ended()
        }
        // The fling reports all velocity as consumed.
        return 0f
    }
}
