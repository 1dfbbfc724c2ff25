/*
 * Loads a character's cover bitmap through bitmap, then derives a square face crop and a bust crop
 * at requested pixel sizes. Each result is cached in one shared LRU under its own key: the slug
 * alone for covers, "face/slug@side" for faces, "bust/slug@WxH" for busts. Each size is therefore
 * cached separately. The cached* methods only read the cache, while cover, face and bust decode
 * and crop on a miss.
 */
package com.mireto.companion.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.mireto.companion.data.AvatarCovers
import com.mireto.companion.data.AvatarPrefs

/**
 * 角色封面、脸部方图和半身图 — 先取内置封面,没有或解不开再取绘制出来的那张;结果放进内存缓存。
 */
internal object CharacterCovers {
    /** 按位图字节数计的 LRU 缓存,上限 32MB。 */
    private val cache = object : LruCache<String, Bitmap>(32 shl 20) {
        // Counting byteCount makes the 32 shl 20 capacity a byte limit of 33,554,432, so large
        // bitmaps evict more entries.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /**
     * Returns a cover only if an earlier load put it in the cache.
     */
    fun cached(slug: String): ImageBitmap? = cache.get(slug)?.asImageBitmap()

    fun cachedFace(slug: String, side: Int): ImageBitmap? =
        cache.get("face/$slug@$side")?.asImageBitmap()

    fun cachedBust(slug: String, width: Int, height: Int): ImageBitmap? =
        cache.get("bust/$slug@${width}x$height")?.asImageBitmap()

    /**
     * Tries the bundled asset first and the drawn file second. It returns null when neither
     * decodes, and a failure is not cached, so a later call tries again.
     */
    private fun bitmap(context: Context, slug: String): Bitmap? {
        cache.get(slug)?.let { return it }

        val src =
            AvatarPrefs
                .bundledCover(slug)
                ?.let { asset ->
                    runCatching {
                        // use closes the asset stream after decoding; a null decode falls through
                        // to the drawn file.
                        context.assets.open("images/$asset").use(BitmapFactory::decodeStream)
                    }.getOrNull()
                }
                ?: AvatarCovers.shared(context).drawn(slug)?.let { file ->
                    runCatching { BitmapFactory.decodeFile(file.path) }.getOrNull()
                }
                ?: return null
        cache.put(slug, src)
        return src
    }

    fun cover(context: Context, slug: String): ImageBitmap? = bitmap(context, slug)?.asImageBitmap()

    fun face(context: Context, slug: String, side: Int): ImageBitmap? {
        val key = "face/$slug@$side"
        // A cached face skips loading the source cover altogether.
        cache.get(key)?.let { return it.asImageBitmap() }

        val src = bitmap(context, slug) ?: return null
        val sq = AvatarPrefs.faceSquare(slug, src.width, src.height)
        // A non-positive square from faceSquare or a non-positive requested side yields null
        // instead of a bitmap.
        if (sq.side <= 0 || side <= 0) return null

        // Any exception from cropping or scaling, such as a square outside the bitmap, becomes
        // null and nothing is cached.
        val scaled = runCatching {
            val cropped = Bitmap.createBitmap(src, sq.x, sq.y, sq.side, sq.side)
            val out = Bitmap.createScaledBitmap(cropped, side, side, true)
            // 裁出的中间图既不是原图也不是结果时才回收
            if (out !== cropped && cropped !== src) cropped.recycle()
            out
        }.getOrNull() ?: return null
        cache.put(key, scaled)
        return scaled.asImageBitmap()
    }

    fun bust(context: Context, slug: String, width: Int, height: Int): ImageBitmap? {
        val key = "bust/$slug@${width}x$height"
        cache.get(key)?.let { return it.asImageBitmap() }

        val src = bitmap(context, slug) ?: return null
        // The cover is loaded and cached before this size check, so an invalid size still fills
        // the cover entry.
        if (width <= 0 || height <= 0) return null

        val head = AvatarPrefs.faceSquare(slug, src.width, src.height)
        // bustRect receives the face square as a Rect and the target aspect ratio; for example, a
        // 300x400 request passes 0.75.
        val r = AvatarSwitch.bustRect(
            Rect(
                head.x.toFloat(),
                head.y.toFloat(),
                (head.x + head.side).toFloat(),
                (head.y + head.side).toFloat(),
            ),
            Size(src.width.toFloat(), src.height.toFloat()),
            width.toFloat() / height,
        )
        val scaled = runCatching {
            // Rect edges are truncated to ints, so the crop can be up to a pixel smaller than r
            // before scaling to the exact size.
            val cropped = Bitmap.createBitmap(
                src,
                r.left.toInt(),
                r.top.toInt(),
                (r.right - r.left).toInt(),
                (r.bottom - r.top).toInt(),
            )
            val out = Bitmap.createScaledBitmap(cropped, width, height, true)
            if (out !== cropped && cropped !== src) cropped.recycle()
            out
        }.getOrNull() ?: return null
        cache.put(key, scaled)
        return scaled.asImageBitmap()
    }
}
