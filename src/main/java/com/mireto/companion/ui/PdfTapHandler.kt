package com.mireto.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Steps the PDF zoom on a double tap: any running zoom animation is cancelled and a new one starts
 * from the current zoom at the tapped page.
 */
private suspend fun PointerInputScope.pdfTapHandler(
    coroutineScope: CoroutineScope,
    list: LazyListState,
    inset: Float,
    pan: MutableFloatState,
    zoom: MutableFloatState,
    motion: MutableState<Job?>,
    base: Float,
    document: PdfPages,
    settled: MutableFloatState,
) {
  // The pin is taken before the zoom changes, so it refers to the page under the finger now.
  detectTapGestures(onDoubleTap = { point ->
    // A double tap that hits no page leaves the document as is.
    val pin = list.pinPdf(inset, pan, zoom, point) ?: return@detectTapGestures
    val from = zoom.floatValue
    motion.value?.cancel()
    motion.value =
        coroutineScope.launch {
          // The step starts from the zoom at the tap, so an interrupted animation continues from
          // where it stopped.
          animatePdfZoom(from, pin, point, zoom, base, inset, list, document, pan, settled)
        }
  })
}
