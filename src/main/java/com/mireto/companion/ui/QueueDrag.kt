package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.remote.PendingMessage

// An in-progress drag-to-reorder of the queued-messages list. While a message is picked up,
// `order` (a permutation of the queue ids) is the live order, seeded with the queue's own ids.
internal class QueueDrag(val id: String, val messages: List<PendingMessage>, top: Float) {
  /**
   * Captured once at construction, so it keeps the pre-drag order while order changes.
   */
  val original: List<String> = messages.map { it.id }     // the queue's own order
  /**
   * Snapshot state, so rows recompose as the live order changes during the drag.
   */
  var order by mutableStateOf(original)
  val lift = Animatable(0f)                         // the dragged row's pick-up animation
  var dropping = false                                // the drop animation is running
  var top by mutableFloatStateOf(top)                 // the top the dragged row sits at
  /**
   * Unlike top, want isn't snapshot state, so writing it triggers no recomposition.
   */
  var want = top                                      // the desired top of the dragged row
}
