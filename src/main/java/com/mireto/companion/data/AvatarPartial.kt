package com.mireto.companion.data

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.MessageDigest

/**
 * Reconciles a half-finished package download against the part map.
 *
 * A partial is settled only on part boundaries: each part is read back and kept only while its
 * hash matches. Whatever follows the last verified part is cut; an entry that is not a readable
 * regular file is erased, and an empty result leaves a fresh, empty file behind.
 *
 * [whole] carries the running digest of what survived, [bytes] is the span it covers and [parts]
 * the number of verified parts.
 */
class AvatarPartial(file: File, expected: List<AvatarCatalogue.Part>) {
    var whole: MessageDigest = sha256()
        private set
    var bytes: Long = 0
        private set
    var parts: Int = 0
        private set

    init {
        val path = file.toPath()
        val cache = if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            runCatching { RandomAccessFile(file, "r") }.getOrNull()
        } else {
            null
        }
        if (cache != null) {
            cache.use {
                val size = cache.length()
                val scratch = ByteArray(1 shl 20)
                for (part in expected) {
                    // Parts sit back to back, so one that would run past the end of the file stops
                    // the scan.
                    if (bytes + part.bytes > size) break
                    val digest = sha256()
                    // Advanced on a copy so a part that fails verification leaves the running
                    // digest at the last verified part.
                    val mix = whole.clone() as MessageDigest
                    var left = part.bytes
                    while (left > 0) {
                        // Reads at most 1 MiB at a time; a 3,000,000-byte part reads as 1,048,576,
                        // 1,048,576 and 902,848.
                        val span = minOf(scratch.size.toLong(), left).toInt()
                        val read = runCatching { cache.read(scratch, 0, span) }
                            .getOrDefault(-1)
                        // End of file or a read error leaves bytes unread, and the part then
                        // fails.
                        if (read <= 0) break
                        digest.update(scratch, 0, read)
                        mix.update(scratch, 0, read)
                        left -= read
                    }
                    // The first failing part ends the scan, and later parts are not checked.
                    if (left > 0 || digest.digest().hex() != part.sha256) break
                    whole = mix
                    bytes += part.bytes
                    parts += 1
                }
            }
        } else if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            // A directory or link here is removed so that a fresh file can take its place.
            file.deleteRecursively()
        }
        // When nothing was verified, the file is recreated empty.
        if (bytes == 0L) {
            val created = runCatching {
                Files.newByteChannel(
                    path,
                    setOf(
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                    ),
                ).close()
                true
            }.getOrDefault(false)
            if (!created) {
                throw AvatarDownloadError("Couldn't save the avatar download.")
            }
            // Best effort only: a filesystem without POSIX permissions keeps its defaults.
            runCatching { Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------")) }
        } else {
            cut(file, bytes)
        }
    }

    companion object {
        /** An idle partial older than a week is discarded. */
        const val KEEP_MILLIS: Long = 7L * 24 * 60 * 60 * 1000

        /** The partial's file name for a package, keyed by slug, tier and the package digest. */
        fun name(slug: String, tier: String, pack: AvatarCatalogue.Package): String =
            "$slug-$tier-${pack.sha256}.partial"

        /** Truncate the file down to [bytes], keeping the settled head and dropping the rest. */
        fun cut(file: File, bytes: Long) {
            if (!file.isFile) return
            runCatching { RandomAccessFile(file, "rw").use { it.setLength(bytes) } }
        }

        /** Drop every partial for a character. */
        fun drop(folder: File, slug: String) {
            for (name in folder.list() ?: emptyArray()) {
                for (tier in listOf("base", "motions")) {
                    val head = "$slug-$tier-"
                    if (name.startsWith(head) && name.endsWith(".partial") &&
                        name.length == head.length + 72
                    ) {
                        File(folder, name).deleteRecursively()
                        break
                    }
                }
            }
        }

        /**
         * Sweeps the download directory. Only a partial the listing still asks for and has
         * touched recently survives; the one being written is spared regardless.
         */
        fun sweep(
            folder: File,
            current: File,
            listed: Set<String>,
            now: Long = System.currentTimeMillis(),
        ) {
            for (name in folder.list() ?: emptyArray()) {
                // Any entry not in the listing is removed, not only partials.
                if (name == current.name) continue
                val file = File(folder, name)
                // A lastModified of 0 means the time is unknown, and the entry is treated as
                // stale.
                val touched = file.lastModified().takeIf { it > 0 }
                if (name !in listed || touched == null || now - touched >= KEEP_MILLIS) {
                    file.deleteRecursively()
                }
            }
        }
    }

}
