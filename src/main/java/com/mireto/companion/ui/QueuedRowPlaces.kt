package com.mireto.companion.ui

import androidx.compose.ui.layout.LayoutCoordinates

/** Where a queued row's parts landed, so the handler can ask whether a press belongs
 *  to the text. Empty means there is no text to question. */
internal class QueuedRowPlaces {
    /**
     * Both start null, and the handler treats either one missing as a press off the text.
     */
    var row: LayoutCoordinates? = null
    var text: LayoutCoordinates? = null
}
