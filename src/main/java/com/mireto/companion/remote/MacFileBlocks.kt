/*
 * Reads a remote file through an in-memory cache of fixed-size blocks that are fetched on demand.
 * read walks the requested range block by block and hands each slice to the callback. block
 * returns a cached block, waits on a fetch already running for that index, or starts the fetch
 * itself. A mutex guards the shared maps, and the total size is learned from the replies to
 * fetches.
 */
package com.mireto.companion.remote

import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * fetch receives the start and end byte offsets of one block and returns its bytes along with the
 * total size it reports.
 */
internal class MacFileBlocks(
    private val blockSize: Int = BLOCK_SIZE,
    private val keep: Int = 24,
    private val fetch: suspend (Long, Long) -> FileRange
) {
    companion object {
        const val BLOCK_SIZE = 1024 * 1024
    }

    val total: Long?
        get() = this.totalState
    private val lock = Mutex()
    private val blocks = HashMap<Int, ByteArray>()
    private val recent = ArrayList<Int>()
    private val loading = HashMap<Int, Deferred<ByteArray>>()
    private var totalState: Long? = null

    suspend fun size(): Long {
        totalState?.let { return it }
        // Fetching block 0 is what sets totalState; if no reply reported a positive total, size
        // returns 0.
        block(0)
        return totalState ?: 0L
    }

    suspend fun read(offset: Long, length: Long, each: (ByteArray) -> Unit) {
        val total = size()
        // The range is clipped to the file size. With a 2.5 MiB file, offset 2 MiB and length 1
        // MiB, end becomes 2.5 MiB, so block 2 yields one 512 KiB part.
        val end = min(total, offset + length)
        var pos = offset
        if (pos >= end) return
        while (true) {
            coroutineContext.ensureActive()
            val index = (pos / blockSize).toInt()
            val bytes = block(index)
            val from = (pos - index.toLong() * blockSize).toInt()
            // A block shorter than expected ends the read early instead of looping forever.
            if (from >= bytes.size) return
            val part = bytes.copyOfRange(from, from.toLong().plus(end - pos).coerceAtMost(bytes.size.toLong()).toInt())
            each(part)
            pos += part.size.toLong()
            if (pos >= end) return
        }
    }

    private suspend fun block(index: Int): ByteArray {
        val cached: ByteArray?
        val existing: Deferred<ByteArray>?
        val owned: CompletableDeferred<ByteArray>?
        // Either a cached block, a load already in flight, or a new load owned by this caller.
        lock.withLock {
            cached = this.blocks[index]
            if (cached != null) {
                // Moving the index to the back of recent makes it the last to be evicted.
                this.recent.remove(index)
                this.recent.add(index)
                existing = null
                owned = null
            } else {
                val waiter = this.loading[index]
                if (waiter != null) {
                    existing = waiter
                    owned = null
                } else {
                    val next = CompletableDeferred<ByteArray>()
                    this.loading[index] = next
                    owned = next
                    existing = null
                }
            }
        }
        cached?.let { return it }
        existing?.let { return it.await() }
        // Only the caller that created this deferred runs the fetch; concurrent callers await it
        // instead.
        val target = owned!!
        return runCatching {
            val start = index.toLong() * blockSize
            // Once the total is known, the last block's request is clipped to it.
            val end = totalState?.let { minOf(it, start + blockSize) } ?: (start + blockSize)
            val result = fetch(start, end)
            lock.withLock {
                if (result.total > 0) totalState = result.total
                loading.remove(index)
                blocks[index] = result.data
                recent.add(index)
                // Drop the least recently used blocks beyond the keep limit.
                while (recent.size > keep) {
                    blocks.remove(recent.removeAt(0))
                }
            }
            target.complete(result.data)
            result.data
        }.getOrElse { failure ->
            lock.withLock { loading.remove(index) }
            target.completeExceptionally(failure)
            throw failure
        }
    }
}
