/*
 * Opens a chunked package file, authenticates its JSON header with HMAC-SHA256 and serves each
 * listed entry as plaintext decrypted with AES-GCM. The constructor runs readHeader once, and
 * every property comes from the Header it returns, so an instance only exists for a package that
 * passed all header checks. The read and open methods find an entry and call chunk for each 1 MiB
 * piece. Each call to chunk seeks to the piece, decrypts it with the shared key and checks it
 * against AAD built from the package id, entry name, piece index and piece size.
 */
package com.mireto.companion.data

import com.mireto.companion.data.AvatarKeepsakes.Companion.matches
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Authenticates and serves a random-access asset package whose entries are
 * stored as AES-GCM encrypted chunks behind an HMAC-signed JSON header.
 */
class AvatarPackage(
    val file: File,
    keys: Map<String, String>
) {
    /**
     * Size counts plaintext bytes, and offset counts bytes from the start of the data area, which
     * begins after the header.
     */
    data class Entry(val name: String, val size: Long, val offset: Long)

    data class Meta(
        val slug: String,
        val tier: String,
        val assetRevision: String,
        val motionRevision: String? = null
    )

    /**
     * The parsed, checked header; key holds the same 32 bytes that authenticated the header.
     */
    private class Header(
        val id: String,
        val keyId: String,
        val key: SecretKeySpec,
        val meta: Meta,
        val entries: Map<String, Entry>,
        val start: Long
    )

    /**
     * Any malformed, unauthenticated or wrongly sized package throws here, so construction fails.
     */
    private val header = readHeader(file, keys)
    val id = header.id
    val keyId = header.keyId
    val meta = header.meta
    val entries = header.entries
    private val key = header.key
    private val start = header.start

    /**
     * The buffer is presized to the whole entry, so memory grows with entry size; open streams the
     * entry instead.
     */
    fun read(name: String): ByteArray {
        val entry = entries[name] ?: throw AvatarDownloadError("Missing avatar resource.")
        return ByteArrayOutputStream(entry.size.toInt()).also { out ->
            read(name) { out.write(it) }
        }.toByteArray()
    }

    /** Decrypts and delivers one GCM chunk at a time. */
    fun read(name: String, each: (ByteArray) -> Unit) {
        val entry = entries[name] ?: throw AvatarDownloadError("Missing avatar resource.")
        RandomAccessFile(file, "r").use { input ->
            for (index in 0 until chunks(entry.size)) {
                // Pieces arrive in order, and each is authenticated before the callback sees it; a
                // failure stops delivery partway through.
                each(chunk(input, entry, index.toInt()))
            }
        }
    }

    /** Bounded-memory InputStream for a single entry. Owns its random-access
     *  handle, closes it with the consumer, and authenticates every
     *  1 MiB block the same way as `read`. */
    fun open(name: String): InputStream {
        val entry = entries[name] ?: throw AvatarDownloadError("Missing avatar resource.")
        // Only close() on the returned stream releases this handle.
        val input = RandomAccessFile(file, "r")
        return object : InputStream() {
            private var index = 0
            private var block = ByteArray(0)
            private var offset = 0

            override fun read(): Int {
                if (!fill()) return -1
                // Masking with 255 maps a signed byte to 0..255, so -1 stays free to mean end of
                // stream.
                return block[offset++].toInt() and 255
            }

            override fun read(bytes: ByteArray, start: Int, length: Int): Int {
                // A zero-length request returns 0 without decrypting the next piece, as the
                // InputStream contract requires.
                if (length == 0) return 0
                if (!fill()) return -1
                val count = minOf(length, block.size - offset)
                System.arraycopy(block, offset, bytes, start, count)
                offset += count
                return count
            }

            // Counts only bytes already decrypted, never bytes still in the file.
            override fun available() = block.size - offset

            override fun close() = input.close()

            private fun fill(): Boolean {
                // Loops rather than filling once because a zero-size entry decrypts to an empty
                // block; the next pass then reports end of stream.
                while (offset >= block.size) {
                    if (index >= chunks(entry.size)) return false
                    // Authentication failures become IOException, so stream consumers see an
                    // ordinary I/O error.
                    block = try { chunk(input, entry, index) } catch (e: GeneralSecurityException) {
                        throw IOException("Avatar data failed authentication.", e)
                    }
                    index += 1
                    offset = 0
                }
                return true
            }
        }
    }

    /**
     * Each stored piece holds a 12-byte nonce, then the ciphertext, then a 16-byte tag, which is
     * 28 bytes more than the plaintext.
     */
    private fun chunk(input: RandomAccessFile, entry: Entry, index: Int): ByteArray {
        // For a 2621440-byte entry, index 2 yields min(1048576, 2621440 - 2097152) = 524288. A
        // zero-size entry yields 0, but its piece still holds 28 bytes.
        val size = minOf(CHUNK.toLong(), maxOf(0L, entry.size - CHUNK.toLong() * index)).toInt()
        // Every earlier piece is full size, so the position is start + offset + index * 1048604.
        input.seek(start + entry.offset + index.toLong() * (CHUNK + 28))
        val packed = ByteArray(size + 28)
        if (readUpTo(input, packed) != packed.size) throw AvatarDownloadError("Incomplete avatar data.")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The first 12 bytes of the piece are the nonce, and tags are 128 bits.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, packed, 0, 12))
        // Binding id, name, index and size means a piece moved to another package, entry or
        // position fails the tag check.
        cipher.updateAAD(aad(id, entry.name, index, size))
        // The input is ciphertext plus tag, starting after the nonce; the plaintext returned is
        // size bytes.
        return cipher.doFinal(packed, 12, size + 16)
    }

    companion object {
        /**
         * The file begins with these 8 bytes, then a 4-byte header length.
         */
        private val MAGIC = "GLAPACK1".toByteArray()
        /** Largest accepted JSON header, in bytes. */
        const val MAX_HEADER = 2 shl 20
        /** Plaintext bytes per encrypted chunk. */
        const val CHUNK = 1 shl 20
        /**
         * A shared instance whose message readHeader reuses when no usable key exists for the
         * package.
         */
        val locked = AvatarDownloadError("This phone can't unlock this character yet.")

        private fun readHeader(
            file: File,
            keys: Map<String, String>
        ): Header = RandomAccessFile(file, "r").use { input ->
            val magic = ByteArray(12)
            // Only the first 8 of the 12 bytes are compared with the magic value; the other 4 are
            // the length.
            if (readUpTo(input, magic) != magic.size || !magic.copyOf(8).contentEquals(MAGIC)) {
                throw AvatarDownloadError("Invalid protected package.")
            }
            // Little-endian: bytes 10 00 00 00 give a header length of 16.
            val length = (magic[8].toLong() and 0xFF) or
                ((magic[9].toLong() and 0xFF) shl 8) or
                ((magic[10].toLong() and 0xFF) shl 16) or
                ((magic[11].toLong() and 0xFF) shl 24)
            // Rejects lengths below 2 or above MAX_HEADER before allocating the buffer.
            if (length !in 2..MAX_HEADER.toLong()) throw AvatarDownloadError("Invalid package header.")
            val raw = ByteArray(length.toInt())
            if (readUpTo(input, raw) != raw.size) {
                throw AvatarDownloadError("Incomplete package header.")
            }
            val manifest = json(raw) ?: throw AvatarDownloadError("Invalid package header.")
            val keyId = manifest.opt("keyId") as? String
            val keyHex = keyId?.let { keys[it] }
            val keyBytes = keyHex?.let { hexBytes(it) }
            // The key must decode to exactly 32 bytes, which is AES-256; the same bytes later
            // serve as the HMAC key.
            if (keyId == null || keyBytes == null || keyBytes.size != 32) {
                throw AvatarDownloadError(locked.message.orEmpty())
            }
            val files = manifest.opt("files") as? JSONArray
            // Accepts only version 1, a chunk size equal to CHUNK, and at most 20000 files.
            if (manifest.opt("id") as? String == null ||
                AvatarCatalogue.number(manifest.opt("version")) != 1L ||
                AvatarCatalogue.number(manifest.opt("chunkSize")) != CHUNK.toLong() ||
                files == null || files.length() > 20000

            ) throw AvatarDownloadError("Unsupported package.")
            // The raw header must end byte for byte with this text, so the mac member is checked
            // as the last member.
            val tail = ",\"mac\":\"${manifest.opt("mac") as? String ?: ""}\"}".toByteArray()
            // The mac must be 64 lowercase hex digits, and raw must be longer than the tail so
            // that removing it leaves a body.
            if (!matches((manifest.opt("mac") as? String).orEmpty(), "^[a-f0-9]{64}$") ||
                raw.size <= tail.size || !raw.copyOfRange(raw.size - tail.size, raw.size).contentEquals(tail)
            ) throw AvatarDownloadError("Package header authentication failed.")
            // The MAC covers the header with its trailing "mac" member removed.
            val signed = raw.copyOf(raw.size - tail.size) + "}".toByteArray()
            // A header ending in ,"mac":"ab…"} is signed as the same text with that member removed
            // and a closing brace added.
            val key = SecretKeySpec(keyBytes, "AES")
            val expected = Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(keyBytes, "HmacSHA256"))
            }.doFinal(signed)
            // MessageDigest.isEqual compares the two MACs.
            if (!MessageDigest.isEqual(hexBytes(manifest.opt("mac") as String), expected)) {
                throw AvatarDownloadError("Package header authentication failed.")
            }
            val slug = manifest.opt("meta")
                .let { it as? JSONObject }
                ?.opt("slug") as? String
            if (slug == null || !matches(slug, "^[-a-z0-9]+$")) {
                throw AvatarDownloadError("Invalid package metadata.")
            }
            val metaObj = manifest.opt("meta").let { it as? JSONObject }
            val tier = metaObj?.opt("tier") as? String
            // Only these four tier values are accepted.
            if (tier == null || tier !in listOf("base", "balanced", "best", "motions")) throw AvatarDownloadError("Invalid package metadata.")
            val revision = metaObj?.opt("assetRevision") as? String
                ?: throw AvatarDownloadError("Invalid package metadata.")
            val motionRoot = metaObj?.opt("motionRevision") as? String
            val map = linkedMapOf<String, Entry>()
            var offset = 0L
            for (item in files.items()) {
                val entry = item as? JSONObject
                val name = entry?.opt("name") as? String
                val size = AvatarCatalogue.number(entry?.opt("size"))
                // Names must be unique and valid, sizes may range up to 512 MiB, and each declared
                // offset must equal the running total, so entries lie back to back in listing
                // order.
                if (name == null || !validName(name) || name in map || size == null ||
                    size !in 0..(512L shl 20) || AvatarCatalogue.number(entry?.opt("offset")) != offset
                ) {
                    throw AvatarDownloadError("Invalid package entry.")
                }
                if (tier == "motions" && !name.startsWith("runtime/motions/")) {
                    throw AvatarDownloadError("Invalid motion update.")
                }
                map[name] = Entry(name, size, offset)
                // Each entry takes its plaintext size plus 28 bytes per piece: 3 MiB gives 3145728
                // + 3 * 28 = 3145812.
                offset += size + chunks(size) * 28
            }
            // A motions package must also carry a motionRevision matching the slug pattern.
            if (tier == "motions" && !matches(motionRoot.orEmpty(), "^[-a-z0-9]+$")) {
                throw AvatarDownloadError("Invalid motion update.")
            }
            val start = 12 + length
            // The data area must match the summed entry lengths exactly, so trailing or missing
            // bytes are rejected.
            if (start + offset != input.length()) throw AvatarDownloadError("Truncated or oversized package.")
            Header(manifest.opt("id") as String, keyId, key, Meta(slug, tier, revision, motionRoot), map, start)
        }

        /**
         * Rounds up to whole pieces, with at least one; size 0 gives 1, size CHUNK gives 1, and
         * CHUNK + 1 gives 2.
         */
        internal fun chunks(size: Long) = maxOf(1L, (size + CHUNK - 1) / CHUNK)

        /** Relative slash paths only; a package cannot address outside its tree. */
        fun validName(name: String): Boolean =
            name.length <= 500 && !name.startsWith("/") && !name.contains("\\") &&
                name.split("/").none { it.isEmpty() || it == "." || it == ".." }

        /**
         * For id p1, name a.png, index 0 and size 5, the bytes are ["p1","a.png",0,5].
         */
        fun aad(id: String, name: String, index: Int, size: Int) =
            "[${jsString(id)},${jsString(name)},$index,$size]".toByteArray()

        /** Quotes text as a JSON string literal, escaping control characters. */
        fun jsString(text: String): String =
            buildString {
                append('"')
                for (char in text) when {
                    char == '"' -> append("\\\"")
                    char == '\\' -> append("\\\\")
                    char == '\b' -> append("\\b")
                    char == '\u000C' -> append("\\f")
                    char == '\n' -> append("\\n")
                    char == '\r' -> append("\\r")
                    char == '\t' -> append("\\t")
                    char.code < 0x20 -> append("\\u%04x".format(Locale.ROOT, char.code))
                    else -> append(char)
                }
                append('"')
            }
    }
}
