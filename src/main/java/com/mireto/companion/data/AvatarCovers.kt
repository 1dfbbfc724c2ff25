package com.mireto.companion.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.UUID

/**
 * The avatar store's on-disk cover pictures. A cover arrives as a
 * `data:image/png;base64,` URL; this class decodes the png, re-encodes it as a jpeg
 * (on the caller's thread), writes it atomically into `<folder>/<slug>.jpg`, and
 * bumps [changed] so the list re-reads.
 */
class AvatarCovers(
    val folder: File,
    /** The platform leg — decode `png` and re-encode it as a jpeg, or null. */
    private val toJpeg: (ByteArray) -> ByteArray? = ::jpeg,
) {
    companion object {
        /** The largest decoded png accepted. */
        const val MAX_BYTES = 4 * 1024 * 1024
        private const val PREFIX = "data:image/png;base64,"
        /** The slugs covers are stored under. */
        private val SLUG = Regex("[a-z0-9_-]{1,40}")

        /** Bumps on every cover kept. */
        val changed = MutableStateFlow(0)

        /**
         * Double-checked locking. Volatile makes a finished instance visible to threads that skip
         * the lock.
         */
        @Volatile
        private var instance: AvatarCovers? = null

        fun shared(context: Context): AvatarCovers = instance ?: synchronized(this) {
            // The application context avoids holding an Activity. Files sit in cacheDir, so the
            // system may remove them and drawn can later return null.
            instance ?: AvatarCovers(File(context.applicationContext.cacheDir, "AvatarCovers"))
                .also { instance = it }
        }

        /** The PNG bytes inside a `data:image/png;base64,` URL, or null when it isn't one. */
        fun png(dataUrl: String): ByteArray? {
            // The longest data URL that can still hold a MAX_BYTES png.
            if (!dataUrl.startsWith(PREFIX) || dataUrl.length > 5_592_431) return null
            // The basic decoder rejects line breaks and other non-base64 characters. Any such
            // input yields null.
            val bytes = runCatching { Base64.getDecoder().decode(dataUrl.substring(PREFIX.length)) }
                .getOrNull() ?: return null
            // The first four bytes must match the PNG signature.
            return bytes.takeIf { it.size <= MAX_BYTES && it.size >= 4 &&
                it[0] == 0x89.toByte() && it[1] == 0x50.toByte() && it[2] == 0x4E.toByte() && it[3] == 0x47.toByte() }
        }

        /** The width×height out of a PNG's IHDR chunk (big-endian bytes 16..24). */
        fun size(png: ByteArray): Pair<Int, Int>? {
            // The IHDR type sits at bytes 12..16, after the 8-byte signature and the 4-byte chunk
            // length. Width is at 16..20 and height at 20..24.
            if (png.size < 24 || String(png, 12, 4, Charsets.US_ASCII) != "IHDR") return null
            // Each byte is masked because Byte is signed. For example, 00 00 01 00 reads as 256.
            fun u32(at: Int) = ((png[at].toInt() and 0xFF) shl 24) or ((png[at + 1].toInt() and 0xFF) shl 16) or
                ((png[at + 2].toInt() and 0xFF) shl 8) or (png[at + 3].toInt() and 0xFF)
            return u32(16) to u32(20)
        }

        /** The android leg: encode the decoded png as a jpeg at quality 85. */
        private fun jpeg(png: ByteArray): ByteArray? =
            BitmapFactory.decodeByteArray(png, 0, png.size)?.let { source ->
                try {
                    val out = ByteArrayOutputStream()
                    if (source.compress(Bitmap.CompressFormat.JPEG, 85, out)) out.toByteArray() else null
                } finally { source.recycle() }
            }
    }

    /** The cached jpeg for a slug, or null. */
    fun drawn(slug: String): File? = file(slug)?.takeIf { it.isFile }

    /**
     * Caches a `data:image/png` cover for a slug. True when written; false when the
     * slug or png is invalid, the picture is smaller than 32×32, or it can't be
     * encoded or written.
     */
    fun keep(dataUrl: String, slug: String): Boolean {
        // The slug is checked before any decoding work.
        val destination = file(slug) ?: return false
        val png = png(dataUrl) ?: return false
        val (width, height) = size(png) ?: return false
        if (width < 32 || height < 32) return false  // too small to keep
        val jpeg = toJpeg(png) ?: return false
        // Atomic: a crash/full disk mustn't leave a half-written jpeg in place.
        val temp = File(folder, ".${UUID.randomUUID()}.tmp")
        val written = runCatching {
            folder.mkdirs()
            temp.writeBytes(jpeg)
            // The temp file is in the same folder, so the rename stays on one filesystem. If
            // renaming over an existing file fails, the old file is deleted and the rename retried
            // once.
            temp.renameTo(destination) || run { destination.delete(); temp.renameTo(destination) }
        }.getOrDefault(false)
        // Removes the temp file on any failure so no stray .tmp files remain.
        if (!written) { temp.delete(); return false }
        changed.value += 1
        return true
    }

    /** The cached file for a slug, or null when the slug isn't a valid slug. */
    fun file(slug: String): File? = takeIf { SLUG.matches(slug) }?.let { File(folder, "$slug.jpg") }
}
