package com.mireto.companion.remote

import android.graphics.Bitmap
import android.util.LruCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shared cache of phone-stored images downsampled through [RemoteImageStore].
 *
 *  Memory is bounded by bytes, not entries. */
object PhoneThumbnails {
    private val cache by lazy {
        // The cache holds at most 64 MiB of bitmaps, measured by each bitmap's allocation size, so
        // one large bitmap can evict several small ones.
        object : LruCache<String, Bitmap>(64 * 1024 * 1024) {
            override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
        }
    }

    /**
     * Each size of an image is cached on its own, e.g. "abc@600" and "abc@800".
     */
    fun key(id: String, maxPixels: Int) = "$id@$maxPixels"

    /** The in-memory copy of this downsample, if loaded recently. */
    fun cached(id: String, maxPixels: Int): Bitmap? = cache[key(id, maxPixels)]

    /** The downsample from cache, loading and caching it from the store if needed.
     *  Null when the store has no data for it or it fails to decode. */
    suspend fun load(id: String, maxPixels: Int): Bitmap? {
        cached(id, maxPixels)?.let { return it }
        val data = RemoteImageStore.phoneData(id) ?: return null
        val bitmap = withContext(Dispatchers.Default) {
            // Decoding runs off the caller's thread, and a thrown error becomes null, which is
            // never cached.
            runCatching { RemoteImageStore.downsample(data, maxPixels) }.getOrNull()
        } ?: return null
        cache.put(key(id, maxPixels), bitmap)
        return bitmap
    }
}
