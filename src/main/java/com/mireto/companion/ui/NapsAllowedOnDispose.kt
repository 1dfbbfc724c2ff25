package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import com.mireto.companion.voice.live.PuppyFeed

// Lets the puppy nap again once the call panel leaves composition.
class NapsAllowedOnDispose : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        PuppyFeed.allowNaps(true)
    }
}
