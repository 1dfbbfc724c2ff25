package com.mireto.companion.remote

import android.graphics.Bitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A decoded remote image for the gallery and viewer. [bitmap] is the preview; [file] is where
 * the full image lives on disk, decoded only when the image is larger than 1280 pixels on its
 * long side.
 */
class RemoteImage(
    val bitmap: Bitmap,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val file: File,
    val isPartial: Boolean = false,
) {
    /**
     * Never zero, so every image counts for at least 1 in the cache budget.
     */
    val cost: Int get() = maxOf(1, bitmap.allocationByteCount)

    /**
     * The full-resolution bitmap, cached by [RemoteImageStore]. Decode failure falls back to
     * the preview so a viewer always has something to draw.
     */
    suspend fun full(): Bitmap {
        // When the long side is 1280 pixels or less, the preview already is the full image.
        if (maxOf(pixelWidth, pixelHeight) <= RemoteImageStore.listPixels) return bitmap
        RemoteImageStore.fullCached(file)?.let { return it }
        val decoded = withContext(Dispatchers.IO) {
            runCatching { RemoteImageStore.decodeFile(file, RemoteImageStore.fullPixels) }.getOrNull()
        } ?: return bitmap
        // Complete images are kept so later calls for the same file skip decoding.
        if (!isPartial) RemoteImageStore.keepFull(decoded, file)
        return decoded
    }
}
