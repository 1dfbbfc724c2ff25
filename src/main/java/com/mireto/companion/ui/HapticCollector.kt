/*
 * Watches each emitted page position and, once it reaches a character other than the recorded
 * middle one during a drag or fling, records that id, optionally ticks and calls report. The
 * dragging flag it reads is set by DragMotionCollector.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.mireto.companion.data.AvatarLibrary

import kotlinx.coroutines.flow.FlowCollector

/** Follows the carousel's page while it is dragged or flung, ticking when it reaches a different character. */
internal class HapticCollector(
    private val motion: CarouselMotion,
    private val haptics: Boolean,
    private val feedback: HapticFeedback,
    private val latest: State<List<AvatarLibrary.Character>>,
    private val middle: MutableState<String?>,
    private val latestFocus: State<(String) -> Unit>,
) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        // Fractional positions truncate, so 2.7 maps to page 2.
        val page = value.toInt()
        val items = latest.value
        // Out-of-range pages, including every page of an empty list, are ignored.
        if (page !in items.indices) return
        val item = items[page]
        // A change seen while neither dragging nor flinging leaves middle untouched, so nothing
        // ticks or reports.
        if (item.id != middle.value && (motion.dragging || motion.flinging)) {
            middle.value = item.id
            if (haptics) feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            report(motion, middle, latestFocus)
        }
    }
}
