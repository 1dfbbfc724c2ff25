/*
 * Keeps a phone's chats, attachments, chat deletions and settings in step with a sync server
 * through local upload queues and a paged change feed. Local edits enter queues stamped with a
 * rising revision number, the whole queue state is written to the store as JSON after each change,
 * and a delayed background run is requested. Each run is serialized by a mutex: it uploads
 * attachments, chats and deletions, pulls remote changes, uploads settings, pulls again, and then
 * reports counts to the host. An entry leaves its queue only if its revision is unchanged after
 * its upload, so edits made during a run stay queued.
 */
package com.mireto.companion.data

import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * No background run happens before start. When automatic is false, schedule never launches
 * anything, so work happens only through direct calls to synchronize, and those still return early
 * until start has set running.
 */
class PhoneSync(
    private val store: ChatStore,
    private val host: SyncHost,
    private val http: OkHttpClient,
    private val credentials: suspend () -> CloudCredentials?,
    private val scope: CoroutineScope,
    private val base: String = "https://sync.example",
    private val automatic: Boolean = true,
) {
    /**
     * Queued attachment upload, holding the owning chat id and the revision at which it was
     * queued.
     */
    private data class Upload(val chat: String, val revision: Long)
    /**
     * Pending remote deletion of a chat, holding a local timestamp in milliseconds, the attachment
     * ids to delete with it, and its queue revision.
     */
    private data class Deletion(val at: Long, val attachments: List<String>, val revision: Long)

    // UI edits and the sync worker share this lock so neither sees a half-mutated set.
    private val lock = Any()
    // Only one sync may own the network cursor and upload window at a time.
    private val gate = Mutex()
    /**
     * Set by start and cleared by stop; while it is false, schedule and synchronize do nothing.
     */
    private var running = false
    /**
     * Cleared by start, refresh and chatDeleted; while it is true, schedule and synchronize return
     * at once.
     */
    private var paused = false
    private var scheduled: Job? = null
    private var poll: Job? = null
    /**
     * Position in the server's change feed. It is persisted after each page and may never move
     * backwards.
     */
    private var cursor = 0L
    /**
     * True while the feed is being walked from position zero. It drops the device parameter from
     * queries and survives restarts until a page arrives without more.
     */
    private var fromZero = false
    /**
     * Counter shared by all queues, and each new entry takes the next value. For example, two
     * saves of one chat queue it under revision 5 and then 6.
     */
    private var revision = 0L
    /**
     * Per-run counts, reset at the start of synchronize and passed to host.didSync.
     */
    private var uploaded = 0
    private var downloaded = 0
    private val chats = LinkedHashMap<String, Long>()
    /**
     * Keyed by attachment id, not by chat id.
     */
    private val attachments = LinkedHashMap<String, Upload>()
    /**
     * Keyed by chat id. While an entry exists, local saves of that chat are ignored and so are
     * remote copies of it.
     */
    private val deletions = LinkedHashMap<String, Deletion>()
    /**
     * Revision of a pending settings upload, or null when none is pending.
     */
    private var settingsRevision: Long? = null
    /**
     * Consecutive rejected settings uploads. The count is kept across runs and reset once an
     * upload is accepted or abandoned.
     */
    private var settingsRetries = 0

    init {
        // The elvis branch runs only when no state is saved at all, because runCatching yields a
        // non-null Result even when restore throws.
        store.syncData("state")?.let { saved ->
            runCatching { synchronized(lock) { restore(JSONObject(String(saved))) } }
        } ?: synchronized(lock) {
            // Without saved state, queue every existing chat for upload.
            store.list().forEach { chats[it.chat.id] = ++revision }
            persist()
        }
    }

    /**
     * A second call while running does nothing. Otherwise start requests an immediate run and, in
     * automatic mode, launches a poller that requests another run every 60 seconds.
     */
    fun start(): Unit = synchronized(lock) {
        if (running) return
        running = true
        paused = false
        schedule(0L)
        if (automatic) poll = scope.launch(Dispatchers.IO) {
            // Periodically rediscover peer changes even when no local save wakes the queue.
            while (isActive) {
                delay(60_000L)
                // schedule ignores the request while a run is active, so polls never stack runs.
                synchronized(lock) { schedule(0L) }
            }
        }
    }

    /**
     * Clears running under the lock so no new run can be scheduled. The jobs are then cancelled
     * and joined outside the lock, because suspension points are not allowed inside synchronized
     * blocks.
     */
    suspend fun stop() {
        val jobs = synchronized(lock) {
            running = false
            listOfNotNull(scheduled, poll).also { scheduled = null; poll = null }
        }
        jobs.forEach { it.cancel() }
        jobs.forEach { it.join() }
        // Wait for a sync still holding the gate to finish.
        gate.withLock {}
    }

    fun refresh() = synchronized(lock) {
        paused = false
        schedule(0L)
    }

    fun chatSaved(id: String): Unit = synchronized(lock) {
        // Unsafe ids and chats awaiting remote deletion are ignored; anything else is requeued
        // with a new revision and a run is requested after 2 seconds.
        if (!ChatStore.isSafe(id) || id in deletions) return
        chats[id] = ++revision
        persist()
        schedule(2_000L)
    }

    fun attachmentSaved(chatId: String, id: String): Unit = synchronized(lock) {
        if (!ChatStore.isSafe(chatId) || !ChatStore.isSafe(id) || chatId in deletions) return
        attachments[id] = Upload(chatId, ++revision)
        persist()
        schedule(2_000L)
    }

    /**
     * Drops any queued upload of the chat and its attachments, then queues the deletion with at
     * most 2,000 distinct safe attachment ids. Deleting the same chat again replaces the earlier
     * entry.
     */
    fun chatDeleted(id: String, ids: List<String>): Unit = synchronized(lock) {
        if (!ChatStore.isSafe(id)) return
        chats.remove(id)
        attachments.entries.removeAll { it.value.chat == id }
        deletions[id] = Deletion(
            System.currentTimeMillis(),
            ids.filter(ChatStore::isSafe).distinct().take(2_000),
            ++revision,
        )
        persist()
        paused = false
        schedule(2_000L)
    }

    /**
     * Also called from pull and apply to requeue the settings.
     */
    fun settingsSaved() = synchronized(lock) {
        settingsRevision = ++revision
        persist()
        schedule(2_000L)
    }

    /**
     * Only one scheduled job exists at a time, so a request made while one is active is dropped
     * and does not restart its delay. A failing run is retried every 60 seconds, and cancellation
     * is rethrown so stop can end the loop.
     */
    private fun schedule(delayMs: Long) {
        // The sync runs in the app-scoped coroutine so callers never wait on the network.
        if (!automatic || !running || paused) return
        if (scheduled?.isActive == true) return
        scheduled = scope.launch(Dispatchers.IO) {
            if (delayMs > 0) delay(delayMs)
            while (isActive) {
                try {
                    synchronize()
                    return@launch
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    delay(60_000L)
                }
            }
        }
    }

    suspend fun synchronize(): Unit = gate.withLock {
        // Returns early when stopped, paused, or when credentials yield null.
        if (synchronized(lock) { !running || paused }) return
        val auth = credentials() ?: return
        uploaded = 0
        downloaded = 0
        val started = System.nanoTime()
        uploadAttachments(auth)
        uploadChats(auth)
        uploadDeletions(auth)
        pull(auth)
        // Settings are uploaded between the two pulls, so settings requeued by the first pull,
        // after a reset or a merge, are sent in the same run.
        uploadSettings(auth)
        pull(auth)
        if (uploaded > 0 || downloaded > 0) host.didSync(uploaded, downloaded, (System.nanoTime() - started) / 1_000_000)
    }

    private suspend fun uploadAttachments(auth: CloudCredentials) {
        // Works on a snapshot so the lock is not held across network calls; entries are sent in id
        // order.
        val queued = synchronized(lock) { attachments.toMap() }
        queued.toSortedMap().forEach { (id, upload) ->
            currentCoroutineContext().ensureActive()
            val local = store.attachmentFile(upload.chat, id)
            // If the local file is missing, the entry is still dequeued without any request.
            if (local.isFile) {
                request("PUT", "attachments/$id", auth, local.readBytes())
                // Upload the extracted-text sidecar as well, if present.
                store.attachmentFile(upload.chat, "$id-text").takeIf { it.isFile }
                    ?.let { request("PUT", "attachments/$id.txt", auth, it.readBytes()) }
            }
            synchronized(lock) {
                // Leave the entry queued if it was saved again during the upload.
                if (attachments[id] == upload) attachments.remove(id)
                persist()
            }
        }
    }

    private suspend fun uploadChats(auth: CloudCredentials) {
        val queued = synchronized(lock) { chats.toMap() }
        queued.toSortedMap().forEach { (id, expectedRevision) ->
            currentCoroutineContext().ensureActive()
            // Chats still being replied to stay queued for a later run.
            if (host.isReplying(id)) return@forEach
            val chat = store.load(id)
            if (chat != null) {
                val encoded = store.encode(chat)
                val response = request("PUT", "records/chat/$id", auth, encoded, updatedAt = chat.chat.updatedAt)
                // The server may report the chat as deleted elsewhere, and the local copy is then
                // removed through the host. A chat that no longer loads is dequeued without an
                // upload.
                if (JSONObject(String(response)).optBoolean("deleted")) host.deleteChat(id)
            }
            synchronized(lock) {
                if (chats[id] == expectedRevision) chats.remove(id)
                persist()
            }
        }
    }

    private suspend fun uploadDeletions(auth: CloudCredentials) {
        val queued = synchronized(lock) { deletions.toMap() }
        queued.toSortedMap().forEach { (chat, deletion) ->
            val body = obj(
                "deletedAt" to deletion.at,
                "attachments" to arr(deletion.attachments),
            ).toString().toByteArray()
            // The body carries the deletion time and attachment ids as JSON; the entry is dropped
            // only if it was not replaced during the request.
            request("DELETE", "records/chat/$chat", auth, body, contentType = "application/json")
            synchronized(lock) {
                if (deletions[chat] == deletion) deletions.remove(chat)
                persist()
            }
        }
    }

    private suspend fun uploadSettings(auth: CloudCredentials) {
        val expected = synchronized(lock) { settingsRevision } ?: return
        // Settings without content are never uploaded.
        val current = host.settings()
        if (current.hasContent) {
            val encoded = current.json().toString().toByteArray()
            val response = JSONObject(
                String(
                    request(
                        "PUT",
                        "records/settings/settings",
                        auth,
                        encoded,
                        updatedAt = current.updatedAt,
                    ),
                ),
            )
            // A rejection is a response whose accepted field is present and false and that is not
            // marked deleted. For example, with four rejections in a row, the first three requeue
            // the settings, and the fourth clears the pending revision and resets the counter.
            if (response.has("accepted") && !response.optBoolean("accepted") && !response.optBoolean("deleted")) {
                // Rejected: requeue the same local edit under a new revision, at most three times.
                if (settingsRetries < 3) {
                    settingsRetries++
                    synchronized(lock) {
                        // A newer local edit keeps its own revision instead of being bumped.
                        if (settingsRevision == expected) settingsRevision = ++revision
                        persist()
                    }
                    return
                }
            }
        }
        settingsRetries = 0
        synchronized(lock) {
            if (settingsRevision == expected) settingsRevision = null
            persist()
        }
    }

    private suspend fun pull(auth: CloudCredentials) {
        // Reads at most 50 pages per call. A reset page uses up one of them, and the next
        // iteration then starts again from cursor zero.
        repeat(50) {
            val query = synchronized(lock) {
                // Reaching cursor zero starts a from-zero walk, which is persisted before the
                // request.
                if (cursor == 0L) fromZero = true
                persist()
                "since=$cursor${if (fromZero) "" else "&device=${URLEncoder.encode(auth.clientId, "UTF-8")}"}"
            }
            val page = JSONObject(String(request("GET", "changes?$query", auth)))
            if (page.optBoolean("reset")) {
                // The server asked for a full resync: requeue every local chat and the settings.
                synchronized(lock) { cursor = 0; fromZero = true; store.list().forEach { chats[it.chat.id] = ++revision }; persist() }
                if (host.settings().hasContent) settingsSaved()
                return@repeat
            }
            val changes = page.getJSONArray("changes")
            // Changes are applied before the cursor advances, so a failure partway through leaves
            // the cursor where it was and the page is requested again on the next run.
            for (index in 0 until changes.length()) apply(changes.getJSONObject(index), auth)
            val next = page.getLong("cursor")
            synchronized(lock) {
                // If the server returns an earlier cursor, this throws IllegalArgumentException,
                // the run fails, and schedule retries it 60 seconds later.
                require(next >= cursor)
                cursor = next
                if (!page.optBoolean("more")) fromZero = false
                persist()
            }
            if (!page.optBoolean("more")) return
        }
    }

    private suspend fun apply(change: JSONObject, auth: CloudCredentials) {
        val id = change.optString("id")
        // Changes flagged own and ids that are not safe are skipped.
        if (!ChatStore.isSafe(id) || change.optBoolean("own")) return
        when (change.optString("kind")) {
            "chat" -> {
                if (change.optBoolean("deleted")) {
                    synchronized(lock) {
                        chats.remove(id)
                        attachments.entries.removeAll { it.value.chat == id }
                        persist()
                    }
                    // Counted as a download only when a local copy existed.
                    if (store.load(id) != null) downloaded++
                    host.deleteChat(id)
                } else if (synchronized(lock) { id in deletions }) {
                    // A local deletion is still pending; the remote copy is ignored.
                } else {
                    val payload = change.optJSONObject("payload") ?: return
                    val chat = runCatching { store.decode(payload.toString().toByteArray()) }.getOrNull()
                        ?.takeIf { it.chat.id == id } ?: return
                    val observed = synchronized(lock) { chats[id] }
                    // The host is told whether a local upload is pending. If it applies the chat,
                    // that upload is cleared only when no newer save arrived meanwhile.
                    if (host.applyChat(chat, observed != null)) {
                        downloaded++
                        synchronized(lock) { if (chats[id] == observed) chats.remove(id); persist() }
                    }
                    // Fetch the attachments the stored chat references.
                    store.load(id)?.let { downloadAttachments(it, auth) }
                }
            }
            "settings" -> {
                val payload = change.optJSONObject("payload") ?: return
                val remote = runCatching { SyncedSettings.parse(payload) }.getOrNull() ?: return
                val observed = synchronized(lock) { settingsRevision }
                val before = host.settings().json().toString()
                val applied = host.applySettings(remote)
                // When the host applied the remote settings, a new settings upload is queued.
                if (applied) settingsSaved()
                else synchronized(lock) {
                    // Clear the pending upload only if no local edit arrived meanwhile.
                    if (settingsRevision == observed) settingsRevision = null
                    persist()
                }
                // Counted as a download only when the settings JSON actually changed.
                if (before != host.settings().json().toString()) downloaded++
            }
        }
    }

    private suspend fun downloadAttachments(chat: ChatFile, auth: CloudCredentials) {
        val needed = linkedMapOf<String, Boolean>()
        chat.messages.forEach { message ->
            message.attachments.filter { ChatStore.isSafe(it.id) }.forEach { needed[it.id] = it.kind != "image" }
            message.toolResult?.imageIds.orEmpty().filter(ChatStore::isSafe).forEach { needed[it] = false }
        }
        needed.forEach { (id, text) ->
            if (store.attachmentFile(chat.chat.id, id).isFile) return@forEach
            val bytes = try {
                request("GET", "attachments/$id", auth)
            } catch (error: SyncFailure) {
                // An attachment missing on the server (404) is skipped; any other failure ends the
                // run.
                if (error.status == 404) return@forEach else throw error
            }
            if (text) {
                // Non-image attachments may have an extracted-text sidecar; a missing one is fine.
                try {
                    val sidecar = request("GET", "attachments/$id.txt", auth)
                    atomicFile(store.attachmentFile(chat.chat.id, "$id-text"), sidecar)
                } catch (error: SyncFailure) {
                    if (error.status != 404) throw error
                }
            }
            try {
                // Deletion can race an in-flight download. Keep the bytes only while their
                // referencing chat still exists locally.
                if (store.load(chat.chat.id) == null) {
                    // The chat vanished while downloading, so the attachment file's whole parent
                    // directory is deleted instead of saved.
                    store.attachmentFile(chat.chat.id, id).parentFile?.deleteRecursively()
                } else {
                    atomicFile(store.attachmentFile(chat.chat.id, id), bytes)
                    host.attachmentArrived(id)
                }
            } catch (error: SyncFailure) { if (error.status != 404) throw error }
        }
    }

    private suspend fun request(
        method: String,
        path: String,
        auth: CloudCredentials,
        body: ByteArray? = null,
        updatedAt: Long? = null,
        contentType: String = "application/octet-stream",
    ): ByteArray {
        val media = contentType.toMediaType()
        val builder = Request.Builder()
            .url("${base.trimEnd('/')}/companion/v1/sync/$path")
            .header("accessToken", auth.accessToken)
            .header("x-sync-device", auth.clientId)
        updatedAt?.let { builder.header("x-sync-updated-at", it.toString()) }
        val request = builder
            .method(method, body?.toRequestBody(media))
            .build()
        http.newCall(request).readBytes(33_554_432, 60_000).let { (status, bytes) ->
            if (status !in 200..299) throw SyncFailure(status, runCatching {
                JSONObject(String(bytes)).optString("code")
            }.getOrNull())
            // Each successful PUT or DELETE counts as an upload. Each attachment GET counts as a
            // download, including sidecars and bytes that are later discarded.
            if (method == "PUT" || method == "DELETE") uploaded++
            if (method == "GET" && path.startsWith("attachments/")) downloaded++
            return bytes
        }
    }

    /**
     * Writes to a .tmp sibling, forces it to disk, then renames it over the target so the target
     * changes in one step. check throws IllegalStateException if the rename fails.
     */
    private fun atomicFile(target: File, bytes: ByteArray) {
        target.parentFile!!.mkdirs()
        val staged = File(target.parentFile, "${target.name}.tmp")
        staged.outputStream().use { it.write(bytes); it.fd.sync() }
        check(staged.renameTo(target))
    }

    /**
     * Rewrites the entire state on every call; each caller holds the lock while calling it.
     */
    private fun persist() {
        store.saveSyncData("state", obj(
            "cursor" to cursor,
            "fromZero" to fromZero,
            "revision" to revision,
            "pending" to obj(
                "chats" to JSONObject(chats as Map<*, *>),
                "attachments" to JSONObject().also { json ->
                    attachments.forEach { (id, upload) -> json.put(id, obj("chat" to upload.chat, "revision" to upload.revision)) }
                },
                "deletions" to JSONObject().also { json ->
                    deletions.forEach { (chat, deletion) -> json.put(chat, obj(
                        "at" to deletion.at,
                        "attachments" to arr(deletion.attachments),
                        "revision" to deletion.revision,
                    )) }
                },
                "settingsRevision" to settingsRevision,
            ),
        ).toString().toByteArray())
    }

    /**
     * A negative cursor or revision is clamped to 0, and entries with ids that are not safe are
     * dropped. A missing pending object throws, which the caller's runCatching absorbs.
     */
    private fun restore(json: JSONObject) {
        cursor = json.optLong("cursor").coerceAtLeast(0)
        fromZero = json.optBoolean("fromZero")
        revision = json.optLong("revision").coerceAtLeast(0)
        val pending = json.getJSONObject("pending")
        pending.optJSONObject("chats")?.keys()?.forEach { id ->
            if (ChatStore.isSafe(id)) chats[id] = pending.getJSONObject("chats").getLong(id)
        }
        pending.optJSONObject("attachments")?.let { map ->
            map.keys().forEach { id ->
                val item = map.getJSONObject(id)
                val chat = item.getString("chat")
                if (ChatStore.isSafe(id) && ChatStore.isSafe(chat)) attachments[id] = Upload(chat, item.getLong("revision"))
            }
        }
        pending.optJSONObject("deletions")?.let { map ->
            map.keys().forEach { id ->
                val item = map.getJSONObject(id)
                val ids = item.getJSONArray("attachments")
                if (ChatStore.isSafe(id)) deletions[id] = Deletion(
                    item.getLong("at"),
                    (0 until ids.length()).map { i -> ids.getString(i) }.filter(ChatStore::isSafe),
                    item.getLong("revision"),
                )
            }
        }
        // A missing or null settingsRevision both mean that no settings upload is pending.
        settingsRevision = if (pending.isNull("settingsRevision") || !pending.has("settingsRevision")) null
            else pending.optLong("settingsRevision")
    }

    /**
     * Returns the persisted state as read back from the store; !! throws if nothing has been
     * saved.
     */
    internal fun journal(): JSONObject = synchronized(lock) {
        JSONObject(String(store.syncData("state")!!))
    }
}
