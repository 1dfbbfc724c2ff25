package com.mireto.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input for the runs-on menu card: it only listens for taps, with an
 * empty tap handler, so presses on the card are taken up there.
 */
internal object RunsOnMenuTapHandler : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // A no-op onTap still makes the card consume its taps, so no outer tap handler receives
        // them.
        detectTapGestures(onTap = { })
    }
}
