package com.mireto.companion.remote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.LruCache
import com.mireto.companion.data.readBytes
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Loads, decodes and caches chat images. Concurrent loads of one url share a
 * single task, and a load whose bytes end early is re-read a few times before
 * a partial image is kept.
 */
object RemoteImageStore {
    const val listPixels = 1280
    const val fullPixels = 3072

    /**
     * The limit is 160 shl 20 = 167,772,160, counted in units of each image's cost.
     */
    private val cache = object : LruCache<String, RemoteImage>(160 shl 20) {
        override fun sizeOf(key: String, value: RemoteImage) = value.cost
    }
    private val partials = HashMap<String, Pair<RemoteImage, Long>>()  // image, when stored
    @Volatile
    var folder: File? = null

    /** Waits before each re-read of an image whose bytes end early. */
    val partialRetries = listOf(700L, 1500L, 3000L)

    /** Recently shown full-size bitmaps, by file path. */
    private val fullCache = LruCache<String, Bitmap>(3)

    /** In-flight loads by url: concurrent askers share the one decode. */
    private val loading = HashMap<String, Deferred<RemoteImage>>()
    /**
     * With SupervisorJob, one failed fetch doesn't cancel the scope for the other loads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val http by lazy { OkHttpClient() }

    /** Reads the bytes of media kept on the phone, by id; null when they can't be had. */
    @Volatile
    var phoneData: suspend (String) -> ByteArray? = { null }

    fun cached(url: String) = cache[url]

    fun fullCached(file: File): Bitmap? = fullCache[file.path]
    fun keepFull(image: Bitmap, file: File) { fullCache.put(file.path, image) }

    /** One load everyone shares; a partial image stored less than 20 s ago is
     *  handed out again instead of starting another load. */
    suspend fun load(media: RemoteMedia, files: MacFiles?): RemoteImage {
        // Cache hits skip the lock.
        cached(media.url)?.let { return it }
        val task = synchronized(this) {
            partials[media.url]?.let { (image, handedAt) ->
                if (System.currentTimeMillis() - handedAt < 20_000L) return image
            }
            loading[media.url] ?: scope.async { fetch(media, files) }.also { task ->
                loading[media.url] = task
                task.invokeOnCompletion {
                    // Removes only when the entry is still this task, so a completion never drops
                    // a different task stored under the same url.
                    synchronized(this) { if (loading[media.url] === task) loading.remove(media.url) }
                }
            }
        }
        // A failed fetch throws to every caller sharing the task.
        return task.await()
    }

    /** Most images the cache keeps, whatever their cost. */
    private const val countLimit = 80

    private fun keep(key: String, image: RemoteImage) {
        cache.put(key, image)
        // The cost bound doesn't cap the count; evict the oldest beyond countLimit.
        while (cache.snapshot().size > countLimit) {
            // The snapshot is ordered from least to most recently used, so its first key is the
            // oldest. If the remove finds nothing, stop rather than loop forever.
            cache.remove(cache.snapshot().keys.firstOrNull() ?: return) ?: return
        }
    }

    /** Reads and decodes an image. Bytes from the Mac that end early are read
     *  again after each of [partialRetries]; if they still end early, the image
     *  is kept as a partial instead of going into the cache. */
    private suspend fun fetch(media: RemoteMedia, files: MacFiles?): RemoteImage {
        var bytes = data(media, files)
        var untouched = ImageBytes.endsEarly(bytes)
        var attempt = 0
        // Only Mac media is re-read, at most three times, waiting 5.2 s in all.
        while (untouched && media.isOnMac && attempt < partialRetries.size) {
            delay(partialRetries[attempt++])
            bytes = data(media, files)
            untouched = ImageBytes.endsEarly(bytes)
        }
        val image = decode(bytes, media, untouched)
        synchronized(this) {
            if (image.isPartial) {
                // Partials stay out of the LRU cache, so a later load can still replace them with
                // the whole image.
                partials[media.url] = image to System.currentTimeMillis()
            } else {
                partials.remove(media.url)
                keep(media.url, image)
            }
        }
        return image
    }

    /** Decodes bytes already at hand and caches the result, unless the url is cached. */
    fun store(data: ByteArray, media: RemoteMedia) {
        if (cached(media.url) != null) return
        // A decode failure here is dropped, and nothing is cached.
        val image = runCatching { decode(data, media, false) }.getOrNull() ?: return
        synchronized(this) { keep(media.url, image) }
    }

    private suspend fun data(media: RemoteMedia, files: MacFiles?): ByteArray = when {
        media.isInline -> {
            val comma = media.url.indexOf(',')
            // For inline media, the base64 payload is everything after the first comma.
            if (comma < 0) throw unreadable()
            try { Base64.getDecoder().decode(media.url.substring(comma + 1)) }
            catch (e: Throwable) { throw unreadable() }
        }
        !media.isWeb -> {
            when (val id = media.phoneId) {
                // Media on the Mac needs its connection.
                null -> (files ?: throw IOException("The Mac isn't connected.")).fileData(media.url)
                // Media kept on the phone.
                else -> phoneData(id) ?: throw unreadable()
            }
        }
        else -> {
            val request = Request.Builder().url(media.url).build()
            val (status, data) = readBytes(http.newCall(request), 67_108_864, 60_000)
            if (status >= 400) throw unreadable()
            data
        }
    }

    private fun unreadable() = IOException("This image can't be read.")

    private fun decode(bytes: ByteArray, media: RemoteMedia, partial: Boolean): RemoteImage {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        val width = probe.outWidth
        val height = probe.outHeight
        // A bounds-only decode leaves the size non-positive when the bytes aren't an image it can
        // read.
        if (width <= 0 || height <= 0) throw unreadable()
        val orientation = orientation(bytes)
        // EXIF orientations 5 to 8 turn the image by a quarter, so the upright width and height
        // are swapped.
        val sideways = orientation >= 5

        val bitmap = scaled(width, height, listPixels, orientation) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, it)
        } ?: throw unreadable()
        // This can be null; then no extension is added.
        val extension = probe.outMimeType
        return RemoteImage(
            bitmap = bitmap,
            pixelWidth = if (sideways) height else width,
            pixelHeight = if (sideways) width else height,
            file = temporaryFile(media, bytes, extension),
            isPartial = partial,
        )
    }

    /** A local image, sampled down to at most [maxPixels] on its longer side and
     *  turned upright; null when it can't be read. */
    internal fun decodeFile(file: File, maxPixels: Int): Bitmap? {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, probe)
        if (probe.outWidth <= 0 || probe.outHeight <= 0) return null
        val orientation = try {
            ExifInterface(file.path).getAttributeInt(
                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: Throwable) { ExifInterface.ORIENTATION_NORMAL }
        return scaled(probe.outWidth, probe.outHeight, maxPixels, orientation) {
            BitmapFactory.decodeFile(file.path, it)
        }
    }

    /** Image bytes, sampled down to at most [maxPixels] on their longer side and
     *  turned upright; null when they can't be read. */
    internal fun downsample(data: ByteArray, maxPixels: Int): Bitmap? {
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, probe)
        if (probe.outWidth <= 0 || probe.outHeight <= 0) return null
        return scaled(probe.outWidth, probe.outHeight, maxPixels, orientation(data)) {
            BitmapFactory.decodeByteArray(data, 0, data.size, it)
        }
    }

    /** The EXIF orientation read from the bytes, normal when there is none. */
    private fun orientation(bytes: ByteArray): Int = try {
        ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    } catch (e: Throwable) { ExifInterface.ORIENTATION_NORMAL }

    /** Decodes with the largest power-of-two sample that keeps the longer side at
     *  or above [pixels], then scales down to [pixels] and applies the orientation
     *  in one matrix. */
    private fun scaled(
        width: Int, height: Int, pixels: Int, orientation: Int,
        decode: (BitmapFactory.Options) -> Bitmap?,
    ): Bitmap? {
        var sample = 1
        // The largest power of two whose halved side still reaches the target wins. For a 4000 px
        // side and 1280 target, 4000/2 = 2000 ≥ 1280 but 4000/4 = 1000 < 1280, so sample = 2. The
        // decoded side of 2000 is then scaled by 0.64.
        while (maxOf(width, height) / (sample * 2) >= pixels) sample *= 2
        val decoded = decode(BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null

        val sourceSide = maxOf(decoded.width, decoded.height)
        val matrix = Matrix()
        // Images are only scaled down, never up.
        if (sourceSide > pixels) {
            val factor = pixels.toFloat() / sourceSide
            matrix.postScale(factor, factor)
        }
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // Rotation is applied before the mirror, so the order of these two calls matters.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(-90f); matrix.postScale(-1f, 1f) }
        }
        // When nothing is scaled or turned, the decoded bitmap is returned without a copy.
        if (matrix.isIdentity) return decoded
        val transformed = Bitmap.createBitmap(
            decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // createBitmap can return its source, so recycle only when a new bitmap was made;
        // otherwise the returned bitmap would be recycled.
        if (transformed !== decoded) decoded.recycle()
        return transformed
    }

    /** Writes the bytes to chat-files/<url digest>/<media name>, adding an
     *  extension from the MIME type when the name has none. The write goes to a
     *  hidden temporary file first and is renamed into place. */
    private fun temporaryFile(media: RemoteMedia, bytes: ByteArray, mimeType: String?): File {
        // The first 8 bytes of the digest give 16 hex characters. Each url gets its own directory,
        // so equal media names don't collide.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(media.url.toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
        val directory = File(folder ?: File(System.getProperty("java.io.tmpdir") ?: "/tmp"), "chat-files/$digest")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Couldn't keep this image.")
        // A slash in the name would otherwise create subdirectories.
        var name = media.name.replace("/", "-")
        if (RemoteMedia.pathExtension(name).isEmpty()) {
            MediaFacts.of(mimeType, null, "").preferredExtension?.let { name = "$name.$it" }
        }
        val destination = File(directory, name)
        // The hidden, time-stamped name keeps readers from seeing a half-written destination, and
        // keeps parallel writes apart.
        val temporary = File(directory, ".$name.${System.nanoTime()}")
        temporary.writeBytes(bytes)
        if (!temporary.renameTo(destination)) {
            temporary.delete()
            throw IOException("Couldn't keep this image.")
        }
        return destination
    }
}
