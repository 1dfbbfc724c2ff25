package com.mireto.companion.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// Cleared on exit so a finished voice call does not hold the screen on.
internal class KeepScreenOnDispose(private val view: View) : DisposableEffectResult {
    override fun dispose() {
        // Dispose runs on leaving composition or when the effect's keys change.
        view.keepScreenOn = false
    }
}
