package com.mireto.companion.ui

import androidx.camera.core.Preview
import androidx.compose.runtime.DisposableEffectResult

import com.mireto.companion.voice.live.PhoneShares

/**
 * On dispose, clears the surface provider of a preview that is no longer the shares' current one.
 */
internal class PreviewDisposer(
    private val shares: PhoneShares,
    private val preview: Preview,
) : DisposableEffectResult {

    override fun dispose() {
        // Identity check: a preview the shares still hold keeps its surface provider.
        if (shares.preview !== preview) preview.setSurfaceProvider(null)
    }
}
