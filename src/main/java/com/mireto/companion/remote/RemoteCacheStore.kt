/*
 * Hands out one RemoteChatCache per pairing id, each backed by a folder under root named by a hash
 * of the id, and runs all folder work under one mutex on the io dispatcher. Caches do file work
 * through access, which returns null once a cache is closed. Removal marks caches closed before
 * deleting folders.
 */
package com.mireto.companion.remote

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RemoteCacheStore(
    private val root: File,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    private val lock = Mutex()
    private val pairings = mutableMapOf<String, RemoteChatCache>()

    /**
     * Repeated calls with the same id return the same instance until it is removed or closed.
     */
    suspend fun forPairing(id: String): RemoteChatCache = lock.withLock {
        pairings[id] ?: RemoteChatCache(this, id, File(root, hash(id))).also { pairings[id] = it }
    }

    internal suspend fun <T> access(cache: RemoteChatCache, action: (File) -> T): T? = lock.withLock {
        // A closed cache's folder may already be deleted, so the action is not run.
        if (cache.closed) return@withLock null
        withContext(io) { action(cache.folder) }
    }

    suspend fun removePairing(id: String): Boolean = lock.withLock {
        withContext(io) {
            pairings.remove(id)?.closed = true
            File(root, hash(id)).deleteRecursively()
        }
    }

    internal suspend fun close(cache: RemoteChatCache): Unit = lock.withLock {
        withContext(io) {
            // Skips a cache that is already closed or has been replaced by a newer instance for
            // its id, so a stale handle cannot delete the current folder.
            if (cache.closed || pairings[cache.pairingId] !== cache) return@withContext
            cache.closed = true
            pairings.remove(cache.pairingId)
            cache.folder.deleteRecursively()
        }
    }

    suspend fun removeAll(): Boolean = lock.withLock {
        withContext(io) {
            pairings.values.forEach { it.closed = true }
            pairings.clear()
            root.deleteRecursively()
        }
    }

    companion object {
        // Folder name: hex of the first 16 bytes of the SHA-256 of the text.
        internal fun hash(text: String): String = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray())
            .take(16)
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
