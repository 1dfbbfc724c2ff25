package com.mireto.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// The menu card's tap sink: consumes a tap that lands on the card's background without closing the
// menu, so such a tap doesn't fall through to what lies below the card.
internal object PlusMenuCardTapHandler : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // An empty onTap still consumes the tap's events, so the backdrop's close doesn't fire for it.
    detectTapGestures(onTap = {})
  }
}
