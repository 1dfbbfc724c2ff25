package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult

// Clears the share seams when the host leaves composition.
private class CallShareHostDisposer : DisposableEffectResult {
    override fun dispose() {
        // No-op lambdas mean any later calls do nothing once the host is gone.
        CallShareUi.shares = null
        CallShareUi.askScreen = {}
        CallShareUi.startCamera = {}
    }
}
