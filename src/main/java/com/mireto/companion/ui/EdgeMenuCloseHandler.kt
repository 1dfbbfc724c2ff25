package com.mireto.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// The menu backdrop's tap handler: any tap closes the open menu.
internal class EdgeMenuCloseHandler(private val close: () -> Unit) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    // close runs on every completed tap, so it must cope with a menu that is already closed.
    detectTapGestures(onTap = { close() })
  }
}
