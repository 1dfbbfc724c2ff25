/*
 * When the disposable effect ends, clears the image by passing null to the callback.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.graphics.ImageBitmap

internal class ImageDisposeResult(
    private val onImage: (ImageBitmap?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() { onImage(null) }
}
