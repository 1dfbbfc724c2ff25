package com.mireto.companion.ui

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

/** Eases the leftover [lift] back to its slot once the finger has let go. */
internal suspend fun CoroutineScope.animateDropLift(held: QueueDrag) {
    // Easing to zero over 200 ms keeps the row from snapping back.
    held.lift.animateTo(0f, tween(200, easing = EaseOut))
}
