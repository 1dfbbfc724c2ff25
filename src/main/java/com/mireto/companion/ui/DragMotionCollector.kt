/*
 * Mirrors Compose drag interactions into the shared motion's dragging flag, which HapticCollector
 * reads.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.Interaction

import kotlinx.coroutines.flow.FlowCollector

/** Tracks whether a touch drag is in progress. */
internal class DragMotionCollector(private val motion: CarouselMotion) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Cancel clears the flag just like Stop, so an interrupted drag never leaves it set; any
        // other interaction leaves it unchanged.
        when (value) {
            is DragInteraction.Start -> motion.dragging = true
            is DragInteraction.Stop, is DragInteraction.Cancel -> motion.dragging = false
            else -> {}
        }
    }
}
