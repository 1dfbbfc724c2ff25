/*
 * Caches decoded icons per Mac and path, so each key's bytes are fetched once even when several
 * callers ask at the same time. load first checks the LRU map, then the set of undecodable keys,
 * and otherwise joins or starts a shared fetch on an IO scope. That fetch stores its result and
 * then clears its loading entry. All maps are guarded by the instance lock, and version rises
 * after each new icon so Compose readers recompose.
 */
package com.mireto.companion.remote

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

class MacIconCache<T : Any>(
    private val limit: Int = 120,
    private val decode: (ByteArray) -> T?,
) {
    /**
     * Access order moves each read entry to the end, so with limit 120, inserting a 121st key
     * evicts the least recently used one.
     */
    private val cache = object : LinkedHashMap<String, T>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, T>?): Boolean = size > limit
    }
    private val loading = HashMap<String, Deferred<T?>>()
    private val unreadable = HashSet<String>()
    private val work = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var version by mutableIntStateOf(0)
        private set

    fun cached(path: String, mac: String): T? = synchronized(this) { cache[key(path, mac)] }

    suspend fun load(path: String, mac: String, fetch: suspend (String) -> ByteArray?): T? {
        val key = key(path, mac)
        val task = synchronized(this) {
            cache[key]?.let { return it }
            // Only bytes that arrived but failed to decode are remembered; a fetch returning null
            // or throwing is retried on the next call.
            if (key in unreadable) return null
            // Starting lazily means the task runs only once await is reached, after it is
            // registered in loading.
            loading[key] ?: work.async(start = CoroutineStart.LAZY) {
                try {
                    val data = try {
                        fetch(path)
                    } catch (e: Exception) {
                        // Cancellation is rethrown so a cancelled fetch is not treated as missing
                        // data.
                        if (e is CancellationException) throw e
                        null
                    }
                    val value = data?.let(decode)
                    synchronized(this@MacIconCache) {
                        when {
                            value != null -> cache[key] = value
                            data != null -> unreadable += key
                        }
                    }
                    if (value != null) version++
                    value
                } finally {
                    // Runs on success, failure or cancellation, so a later call can start a fresh
                    // fetch.
                    synchronized(this@MacIconCache) { loading.remove(key) }
                }
            }.also { loading[key] = it }
        }
        return task.await()
    }

    suspend fun preload(paths: List<String>, mac: String, fetch: suspend (String) -> ByteArray?) {
        paths.forEach { path -> if (cached(path, mac) == null) load(path, mac, fetch) }
    }

    /**
     * The NUL separator keeps different mac and path pairs from producing the same key.
     */
    private fun key(path: String, mac: String) = "$mac\u0000$path"
}
