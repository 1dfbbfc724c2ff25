/*
 * Copies a remote file into a new cache folder by asking for byte ranges and writing them in
 * order. The first block is fetched alone to learn the total size, and that size is checked
 * against a limit before anything is written. Later blocks are requested concurrently, a few
 * ahead, but are written strictly by index. Each block's length is checked, so a file that changes
 * mid-transfer fails. On any error the new folder is removed and the error rethrown.
 */
package com.mireto.companion.remote

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Downloads a Mac file block by block into a fresh folder under the cache and returns it. */
object MacFileDownload {
    /** The largest file this downloader opens by default. */
    const val maxBytes = 40L * 1024 * 1024

    const val maxSaveBytes = 1024L * 1024 * 1024

    /** How many blocks stay requested at once during a transfer. */
    const val window = 4

    /**
     * Adds the media's preferred extension only when the name has none, and an empty name becomes
     * "File", so "notes" with extension "txt" gives "notes.txt".
     */
    fun fileName(media: RemoteMedia): String {
        val name = RemoteMedia.lastPathComponent(media.name)
        val base = name.ifEmpty { "File" }
        return if (RemoteMedia.pathExtension(base).isEmpty()) {
            val preferredExtension = media.preferredExtension
            if (preferredExtension != null) "$base." + preferredExtension else base
        } else {
            base
        }
    }

    suspend fun fetch(
        media: RemoteMedia,
        files: MacFiles,
        root: File,
        limit: Long = maxBytes,
        folder: String = "mac-files",
        progress: (Double) -> Unit,
    ): File {
        val path = media.path
        return fetch(fileName(media), limit, root = root, folder = folder, progress = progress) { start, end -> files.fileRange(path, start, end) }
    }

    suspend fun fetch(
        name: String,
        limit: Long,
        blockSize: Int = 1024 * 1024,
        window: Int = MacFileDownload.window,
        root: File,
        folder: String = "mac-files",
        progress: (Double) -> Unit,
        fetchRange: suspend (Long, Long) -> FileRange,
    ): File {
        val first = fetchRange(0, blockSize.toLong())
        val offset = first.data.size
        // Without a reported total, the first block's length is the file size.
        val total = if (first.total > 0) first.total else offset.toLong()
        if (total > limit) throw MacFileFailure.TooLarge(total)
        // The first block must be a full block, or the whole file if it is smaller: with 1 MiB
        // blocks a 3 MiB file needs exactly 1 MiB here, and a 500-byte file exactly 500 bytes.
        if (offset.toLong() != min(total, blockSize.toLong())) throw MacFileFailure.Changed()

        // A random folder per download keeps files with equal names apart; mkdirs returns false if
        // the folder already exists or can't be made.
        val directory = File(File(root, folder), UUID.randomUUID().toString())
        if (!directory.mkdirs()) throw IOException("Couldn't make a folder for this file.")
        val output = File(directory, name)
        try {
            FileOutputStream(output).use { stream ->
                stream.write(first.data)
                var written = offset.toLong()
                progress(written.toDouble() / max(total, 1L).toDouble())

                // Rounds up, so a 2.5 MiB file with 1 MiB blocks gives 3 blocks, indices 0 to 2.
                val count = ((total + blockSize - 1) / blockSize).toInt()
                if (count > 1) {
                    val pending = HashMap<Int, Deferred<ByteArray>>()
                    var next = 1
                    var requested = 1
                    coroutineScope {
                        // Keeps up to `window` blocks requested ahead of the one being written.
                        fun launchMore() {
                            // With window 4 and next at 1, blocks 1 to 4 are requested, and each
                            // block written lets one more start.
                            while (requested < count && requested - next < window) {
                                val index = requested
                                pending[index] = async {
                                    fetchRange(index.toLong() * blockSize, min(total, (index + 1L) * blockSize)).data
                                }
                                requested++
                            }
                        }
                        launchMore()
                        while (next < count) {
                            // Removing keeps only unawaited requests in the map; a failed request
                            // rethrows here and cancels the rest within the scope.
                            val data = pending.remove(next)!!.await()
                            val end = min(total, (next + 1L) * blockSize)
                            // Every block but the last spans blockSize bytes, and the last one
                            // ends at total.
                            if (data.size.toLong() != end - next.toLong() * blockSize) {
                                throw MacFileFailure.Changed()
                            }
                            stream.write(data)
                            written += data.size
                            next++
                            progress(written.toDouble() / max(total, 1L).toDouble())
                            launchMore()
                        }
                    }
                }
                if (written != total) throw MacFileFailure.Changed()
            }
            return output
        } catch (error: Throwable) {
            // Removes the partial file with its folder, including on cancellation, before
            // rethrowing.
            directory.deleteRecursively()
            throw error
        }
    }

    fun describe(error: Throwable): String {
        return when (error) {
            is MacFileFailure -> error.message ?: ""
            else -> RemoteSession.describe(error)
        }
    }
}
