/*
 * Connects TextFade to Compose: rememberTextFade keeps one TextFade per call site, hands each new
 * text to its model, and while the model animates runs a per-frame loop that advances it and bumps
 * tick to redraw; fadeIn attaches TextFade.draw to a node's drawing.
 */
@file:JvmName("TextFadeKt")

package com.mireto.companion.ui

import android.animation.ValueAnimator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString

/** Remembers a [TextFade] for [text] and advances it every frame while it is animating. */
@Composable
fun rememberTextFade(text: AnnotatedString, growing: Boolean): TextFade {
    val fade = remember { TextFade() }
    // True when system animations are disabled.
    val resting = remember { !ValueAnimator.areAnimatorsEnabled() }
    val density = LocalDensity.current
    // Stays 0 until a layout has been stored, so the first showing is never collapsed for height
    // alone.
    val height = fade.layout?.size?.height ?: 0
    val collapse = resting || height.toFloat() > with(density) { TextFade.bandsFrom.toPx() }
    // Reruns only when text, growing or collapse change. The returned changedAt keys the effect
    // below, so a new showing restarts the frame loop. If the new showing stopped an animation,
    // tick is bumped because no loop remains to redraw.
    val animating = remember(text, growing, collapse) {
        val was = fade.model.isAnimating
        fade.model.show(text.text, growing, System.nanoTime() / 1e9, collapse)
        if (was && !fade.model.isAnimating) fade.tick.intValue++
        fade.model.changedAt
    }
    if (fade.model.isAnimating) {
        // The effect stays in composition only while the model was animating at composition time;
        // leaving composition cancels the loop.
        LaunchedEffect(fade, animating) {
            if (!fade.model.isAnimating) return@LaunchedEffect
            // Waits one frame before the first advance.
            withFrameNanos { }
            while (true) {
                fade.model.advance(System.nanoTime() / 1e9)
                fade.tick.intValue++
                if (!fade.model.isAnimating) break
                withFrameNanos { }
            }
        }
    }
    return fade
}

/** Draws the content through [fade]. */
fun Modifier.fadeIn(fade: TextFade): Modifier {
    return this.drawWithContent { fade.draw(this) }
}
