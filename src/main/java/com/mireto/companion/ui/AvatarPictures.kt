package com.mireto.companion.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import java.io.File

/** Decodes + caches keepsake photos: [cached] is a synchronous lookup (null on a miss), [load] decodes a power-of-2
 * downsampled bitmap. The cache key is the file path + target side. */
object AvatarPictures {
    // 24 MB of decoded bitmaps, sized by byte count.
    private val cache = object : LruCache<String, Bitmap>(24 shl 20) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /**
     * The key must match the format written by load, so a photo requested at another side is a
     * miss.
     */
    fun cached(file: File, side: Int): ImageBitmap? = cache.get("${file.path}@$side")?.asImageBitmap()

    /** Bounds-decode → the largest power-of-2 inSampleSize that keeps the longer side ≥ [side]. `null` ⇒ unreadable.
     * Reads from disk. When [keep] is set the result is cached. */
    fun load(file: File, side: Int, keep: Boolean = true): ImageBitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var scale = 1
        // Halving stops before the longer side drops below side: 4000x3000 at side 1000 gives
        // scale 4, so 1000x750.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (scale * 2) >= side) scale *= 2
        val bmp = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = scale }) ?: return null
        // Only the downsampled bitmap is stored, so the cache is charged its byte count.
        if (keep) cache.put("${file.path}@$side", bmp)
        return bmp.asImageBitmap()
    }
}
