package com.mireto.companion.remote

import androidx.compose.runtime.mutableStateMapOf
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Owns the Mac file downloads shared across screens, so the same file is never downloaded twice
 *  at once. It is held once for the whole app. */
internal object MacFileTransfers {

    const val keep = 12
    const val folder = "mac-downloads"
    private const val sizeWidth = 2

    private class Running(val token: Any, val task: Deferred<File>)

    /** The local directory backing this transfer pool, under the app's cache. */
    private var root: File? = null

    /** Lives for the whole run, not for a screen. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val states = mutableStateMapOf<String, TransferState>()

    /** URL → size in bytes, or -1 when the Mac couldn't tell. Filled lazily so rows can show a
     *  size before anything is downloaded. */
    internal val sizes = mutableStateMapOf<String, Long>()

    /** Running downloads, by URL. A second caller shares the running download rather than start
     *  its own. The token tells a download apart from a later one for the same URL. */
    private val running = HashMap<String, Running>()

    /** Completed downloads in finish order, oldest first. */
    private val finished = ArrayList<String>()

    /** Size probes waiting their turn. Only [sizeWidth] are in flight at once; finishing one
     *  admits the next. */
    private val sizeQueue = ArrayDeque<Pair<RemoteMedia, MacFiles>>()

    /** URLs whose size is queued or being asked for. */
    internal val sizing = HashSet<String>()

    /** Web video downloads by URL, shared between callers. */
    private val webFiles = HashMap<String, Deferred<File>>()

    /** Created on first use. */
    internal val http by lazy { OkHttpClient() }

    /** Sets the cache folder once; later calls do nothing. */
    fun attach(cacheDir: File) {
        if (root != null) return
        root = cacheDir
        // Downloads left by an earlier process are moved aside and deleted in the background.
        val leftover = File(cacheDir, folder)
        // The random suffix keeps repeated launches from colliding with an old folder still being
        // deleted.
        val moved = File(cacheDir, "$folder-old-${UUID.randomUUID()}")
        if (leftover.exists() && leftover.renameTo(moved)) {
            scope.launch(Dispatchers.IO) { moved.deleteRecursively() }
        }
    }

    fun state(url: String): TransferState = when (val s = states[url]) {
        // A finished file that has been deleted since counts as not downloaded.
        is TransferState.Done -> if (s.file.exists()) s else TransferState.Idle
        else -> s ?: TransferState.Idle
    }

    fun size(url: String): Long? = sizes[url]?.takeIf { it >= 0 }

    fun learnSize(media: RemoteMedia, files: MacFiles) {
        // add() returns false when the URL is already queued or being asked for, so a URL is never
        // probed twice at once.
        if (sizes.containsKey(media.url) || !sizing.add(media.url)) return
        sizeQueue.addLast(media to files)
        askSizes()
    }

    private fun askSizes() {
        // sizing holds both queued and in-flight URLs, so this difference is the number in flight.
        // With 5 in sizing and 3 queued, 2 are running and nothing more starts.
        while (sizing.size - sizeQueue.size < sizeWidth && sizeQueue.isNotEmpty()) {
            val (media, files) = sizeQueue.removeFirst()
            scope.launch {
                val total = try {
                    files.fileRange(media.path, 0L, 1L).total
                } catch (e: Exception) {
                    // Cancellation is rethrown so the probe stops with its scope instead of
                    // recording -1.
                    if (e is CancellationException) throw e
                    -1L
                }
                sizing.remove(media.url)
                // A one-byte range request is enough to learn the total. A total of 0 is stored as
                // -1, the same as unknown, so size() reports null for it.
                sizes[media.url] = if (total > 0) total else -1L
                // A slot freed, so the next queued probe can start.
                askSizes()
            }
        }
    }

    /** Starts downloading [media], or returns the download already running for it. */
    fun start(media: RemoteMedia, files: MacFiles): Deferred<File> {
        running[media.url]?.let { return it.task }
        val token = Any()
        // root is read once here. If attach() has not run, the download fails with an IOException
        // rather than throwing from start().
        val cache = root
        val work = scope.async(Dispatchers.IO) {
            if (cache == null) throw IOException("Couldn't make a folder for this file.")
            // 1L shl 30 is 1,073,741,824.
            MacFileDownload.fetch(media, files, cache, 1L shl 30, folder) { f ->
                scope.launch { if (running[media.url]?.token === token) set(media.url, TransferState.Downloading(f)) }
            }
        }
        running[media.url] = Running(token, work)
        set(media.url, TransferState.Downloading(0.0))

        // The scope owns the download even if the row that launched or awaits it leaves
        // composition. Guard by the token, so a later download for the same URL is not touched;
        // a superseded download's file is deleted.
        scope.launch {
            val result = runCatching { work.await() }
            // The entry is missing or holds another token after cancel() or a newer start(). A
            // result that still arrived is unwanted, so its per-download folder is deleted.
            if (running[media.url]?.token !== token) {
                result.getOrNull()?.parentFile?.let { dead -> withContext(Dispatchers.IO) { dead.deleteRecursively() } }
                return@launch
            }
            running.remove(media.url)
            result.fold(
                onSuccess = { finish(media.url, it) },
                onFailure = {
                    set(media.url, when (it) {
                        is CancellationException -> TransferState.Idle
                        else -> TransferState.Failed(describe(it))
                    })
                },
            )
        }
        return work
    }

    fun cancel(url: String) {
        // The entry is removed before cancelling, so the watcher coroutine sees a token mismatch
        // and does not overwrite the Idle state set here.
        val job = running.remove(url) ?: return
        job.task.cancel()
        set(url, TransferState.Idle)
    }

    /** Put a file that arrived by another route where the rows will find it, as a finished
     *  download. */
    fun store(data: ByteArray, media: RemoteMedia) {
        val cache = root ?: return
        // Never replace a file another download is still writing.
        if (running.containsKey(media.url)) return
        val dir = File(File(cache, folder), UUID.randomUUID().toString())
        val name = RemoteMedia.lastPathComponent(media.name).ifEmpty { "File" }
        val file = File(dir, name)
        // If the folder can't be made, nothing is recorded and the state is unchanged.
        if (!dir.mkdirs()) return
        runCatching { file.writeBytes(data) }.onSuccess {
            sizes[media.url] = data.size.toLong()
            finish(media.url, file)
        }
    }

    /** A file ready to use: either this one already finished, or it does now. The deferred behind
     *  a running download is awaited, so a screen asking for a file the user has already started
     *  gets that download's bytes rather than a second copy of them. */
    suspend fun file(media: RemoteMedia, files: MacFiles): File =
        (state(media.url) as? TransferState.Done)?.let {
            // Using the copy again moves it to the newest end of the limited history, so it does
            // not age into eviction.
            finished.remove(media.url)
            finished.add(media.url)
            it.file
        }
        ?: start(media, files).await()

    suspend fun webFile(media: RemoteMedia): File {
        val task = webFiles[media.url] ?: scope.async(Dispatchers.IO) {
            val cache = root ?: throw IOException("Couldn't make a folder for this file.")
            val call = http.newCall(Request.Builder().url(media.url).build())
            call.execute().use { response ->
                if (response.code >= 400) throw IOException("Couldn't download this video.")
                val dir = File(File(cache, folder), "web-${UUID.randomUUID()}")
                if (!dir.mkdirs()) throw IOException("Couldn't make a folder for this file.")
                // Slashes and colons are replaced so the name stays a single file inside dir.
                val name = media.name.replace("/", "-").replace(":", "-").ifEmpty { "Video" }
                val file = File(dir, name)
                response.body?.byteStream()?.use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                } ?: throw IOException("Couldn't download this video.")
                file
            }
        }.also { webFiles[media.url] = it }
        return try {
            task.await()
        } catch (failure: Throwable) {
            // A failure or cancellation must not leave a dead Deferred in the table forever.
            webFiles.remove(media.url)
            throw failure
        }
    }

    fun describe(error: Throwable): String = MacFileDownload.describe(error)

    private fun finish(url: String, file: File) {
        // Removing first keeps each URL in the list once, even when it finishes again.
        finished.remove(url)
        finished.add(url)
        set(url, TransferState.Done(file))
        // Bound the copies to a finite number of downloads rather than an age.
        while (finished.size > keep) {
            val old = finished.removeAt(0)
            (states[old] as? TransferState.Done)?.file?.parentFile?.let {
                scope.launch(Dispatchers.IO) { it.deleteRecursively() }
            }
            set(old, TransferState.Idle)
        }
    }

    private fun set(url: String, state: TransferState) {
        // Idle is stored as absence, so state() maps a missing key back to Idle.
        if (state === TransferState.Idle) states.remove(url) else states[url] = state
    }
}
