/*
 * Fetches a poster frame and duration for a video URL and caches non-empty results in a 60-entry
 * LRU keyed by URL. `facts` first checks the cache, then shares one in-flight `Deferred` per URL
 * through `loading`, so concurrent callers await a single extraction. Each extraction runs on the
 * IO dispatcher, at most two at a time under `gate`. Each one is bounded by `timeout`, and the
 * retriever is released afterwards.
 */
package com.mireto.companion.remote

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.LruCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** 视频封面 + 时长，按 URL 缓存。 */
object MacVideoFrames {

    /**
     * Milliseconds allowed for one extraction; past it the result is an empty `Facts`.
     */
    private const val timeout = 25_000L

    class Facts(val poster: Bitmap? = null, val duration: Double? = null) {
        val isEmpty: Boolean get() = poster == null && duration == null
    }

    /**
     * Only non-empty results are stored here, so a failed or timed-out URL is tried again on the
     * next call.
     */
    private val cache = LruCache<String, Facts>(60)
    /**
     * Guarded by `synchronized(loading)`; each entry is removed when its job completes, fails or
     * is cancelled.
     */
    private val loading = HashMap<String, Deferred<Facts>>()
    /** 同时抽取上限。 */
    private val gate = Semaphore(2)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun cached(url: String): Facts? = cache[url]

    suspend fun facts(media: RemoteMedia, files: MacFiles?, online: Boolean): Facts {
        cached(media.url)?.let { return it }
        // Mac media needs both a connection and `files`; otherwise an empty result is returned
        // without touching the cache.
        if (media.isOnMac && (!online || files == null)) return Facts()
        if (!media.isOnMac && !media.isWeb) return Facts()

        val url = media.url
        // Lookup and insert happen under one lock, so callers asking for the same URL at the same
        // time share one job built from the first caller's `media` and `files`.
        val job = synchronized(loading) {
            loading[url] ?: scope.async {
                gate.withPermit {
                    val source = if (media.isOnMac && files != null) MacMediaSource(media, files) else null
                    val retriever = MediaMetadataRetriever()
                    // 抽取在独立协程里跑；超时则取消它并释放 retriever，名额随之释放。
                    val work = scope.async {
                        runCatching { read(retriever, source, url) }.getOrNull()
                    }
                    // Null here means the timeout expired or `read` threw.
                    val facts = withTimeoutOrNull(timeout) { work.await() }
                    source?.close()
                    // Cancels a read that outlived the timeout before the retriever is released.
                    if (facts == null) work.cancel()
                    runCatching { retriever.release() }
                    facts ?: Facts()
                }
            }.also { d ->
                loading[url] = d
                d.invokeOnCompletion { synchronized(loading) { loading.remove(url) } }
            }
        }
        val facts = job.await()
        if (!facts.isEmpty) cache.put(url, facts)
        return facts
    }

    private fun read(retriever: MediaMetadataRetriever, source: MacMediaSource?, url: String): Facts {
        if (source != null) retriever.setDataSource(source) else retriever.setDataSource(url, emptyMap())
        // The metadata is in milliseconds and is converted to seconds; a missing, unparsable or
        // non-positive value becomes null.
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            ?.toDoubleOrNull()?.div(1000)?.takeIf { it > 0 }
        // Samples at a third of the duration, capped at 1 s, in microseconds: 1.5 s gives 500000,
        // 9 s gives 1000000, and an unknown duration gives 0.
        val position = minOf(1.0, (duration ?: 0.0) / 3.0).times(1_000_000L).toLong()
        // 只请求目标大小（720），不解码原始分辨率的整帧。
        val frame = retriever.getScaledFrameAtTime(position, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 720, 720)
        return Facts(frame, duration)
    }
}
