package com.mireto.companion.remote

import android.media.MediaDataSource
import java.io.IOException
import kotlinx.coroutines.runBlocking

// Lets the platform player pull media bytes from the Mac on demand.
// Reads are synchronous to the player but the file transport is not, so each
// one blocks on the answer with runBlocking.
class MacMediaSource(media: RemoteMedia, files: MacFiles) : MediaDataSource() {
    private val path = media.path
    private val blocks = MacFileBlocks { offset, length ->
        files.fileRange(path, offset, length)
    }

    @Volatile private var closed = false

    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (closed) throw IOException("Closed")
        // A zero-length read returns 0 without fetching, so it isn't reported as end of stream.
        if (size == 0) return 0
        var written = 0
        try {
            runBlocking {
                // Reading at or past the end leaves written at 0, which becomes -1 below.
                if (position >= blocks.size()) return@runBlocking
                blocks.read(position, size.toLong()) { chunk ->
                    if (closed) throw IOException("Closed")
                    // Chunks land back to back in buffer, starting at offset.
                    chunk.copyInto(buffer, offset + written)
                    written += chunk.size
                }
            }
        } catch (error: IOException) {
            throw error
        } catch (error: Exception) {
            // The player only handles IOException, so other failures are wrapped.
            throw IOException(error.message, error)
        }
        if (written == 0) return -1
        return written
    }

    // Returns -1 when the size can't be read instead of throwing.
    override fun getSize(): Long = try {
        runBlocking { blocks.size() }
    } catch (error: Exception) {
        -1L
    }

    /**
     * Only sets the flag; a read in progress fails at its next chunk.
     */
    override fun close() { closed = true }
}
