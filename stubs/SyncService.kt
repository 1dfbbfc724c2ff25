package com.mireto.companion.stubs

import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the chat and settings sync server, `https://sync.example/companion/v1/sync/`
 * (`data/PhoneSync.kt`). It keeps, per account, what the phones push and hands it back:
 * - `PUT attachments/{id}` (and `{id}.txt`) stores the bytes; `GET` returns them, 404 if none;
 * - `PUT records/chat/{id}` stores the chat (`{deleted:true}` if it was deleted meanwhile);
 * - `DELETE records/chat/{id}` marks it deleted and drops its attachments;
 * - `PUT records/settings/settings` stores the settings unless newer ones are kept
 *   (`x-sync-updated-at`), answering `{accepted}`;
 * - `GET changes?since={cursor}[&device={id}]` lists records changed after the cursor, 50 a
 *   page, each marked `own` when that device pushed it, with the next `cursor` and `more`; a
 *   cursor the server never gave asks for `reset`.
 * Calls need a signed-in account's `accessToken` (401 otherwise); sync costs no points.
 */
class SyncService(private val accounts: Accounts) : StubServer.Handler {
    class Record(val kind: String, val id: String, val payload: JSONObject?, val deleted: Boolean, val updatedAt: Long, val device: String, val seq: Long)

    private class Store {
        var seq = 0L
        val records = LinkedHashMap<String, Record>()
        val attachments = HashMap<String, ByteArray>()
    }

    private val stores = ConcurrentHashMap<String, Store>()

    /** The record of [kind] and [id] kept for the account behind [token]. */
    fun record(token: String, kind: String, id: String): Record? =
        accounts.of(token)?.let { stores[it.id] }?.let { synchronized(it) { it.records["$kind/$id"] } }

    fun reset() = stores.clear()

    override fun handle(request: RecordedRequest): MockResponse {
        val account = accounts.of(request.getHeader("accessToken")) ?: return Accounts.refusal(401, "Sign in first.")
        val store = stores.computeIfAbsent(account.id) { Store() }
        val path = request.route.removePrefix(PREFIX)
        val device = request.getHeader("x-sync-device").orEmpty()
        val updatedAt = request.getHeader("x-sync-updated-at")?.toLongOrNull() ?: System.currentTimeMillis()
        synchronized(store) {
            return when {
                path.startsWith("attachments/") -> {
                    val id = path.removePrefix("attachments/")
                    when (request.method) {
                        "PUT" -> { store.attachments[id] = request.body.clone().readByteArray(); json(JSONObject()) }
                        else -> store.attachments[id]?.let { MockResponse().setBody(Buffer().write(it)) }
                            ?: json(404, JSONObject().put("code", "not_found"))
                    }
                }
                path.startsWith("records/chat/") && request.method == "PUT" -> {
                    val id = path.removePrefix("records/chat/")
                    if (store.records["chat/$id"]?.deleted == true) return json(JSONObject().put("deleted", true))
                    val payload = request.jsonBody()
                    put(store, Record("chat", id, payload, false, updatedAt, device, 0))
                    json(JSONObject().put("deleted", false))
                }
                path.startsWith("records/chat/") && request.method == "DELETE" -> {
                    val id = path.removePrefix("records/chat/")
                    val body = request.jsonBody()
                    body.optJSONArray("attachments")?.let { ids ->
                        for (i in 0 until ids.length()) {
                            store.attachments.remove(ids.optString(i))
                            store.attachments.remove(ids.optString(i) + ".txt")
                        }
                    }
                    put(store, Record("chat", id, null, true, body.optLong("deletedAt", updatedAt), device, 0))
                    json(JSONObject())
                }
                path == "records/settings/settings" && request.method == "PUT" -> {
                    val kept = store.records["settings/settings"]
                    if (kept != null && kept.updatedAt > updatedAt) return json(JSONObject().put("accepted", false))
                    put(store, Record("settings", "settings", request.jsonBody(), false, updatedAt, device, 0))
                    json(JSONObject().put("accepted", true))
                }
                path == "changes" && request.method == "GET" -> changes(store, request)
                else -> json(404, JSONObject().put("code", "not_found"))
            }
        }
    }

    private fun put(store: Store, record: Record) {
        store.seq += 1
        val key = "${record.kind}/${record.id}"
        store.records.remove(key)
        store.records[key] = Record(record.kind, record.id, record.payload, record.deleted, record.updatedAt, record.device, store.seq)
    }

    private fun changes(store: Store, request: RecordedRequest): MockResponse {
        val since = request.requestUrl?.queryParameter("since")?.toLongOrNull() ?: 0L
        val device = request.requestUrl?.queryParameter("device")
        if (since > store.seq) return json(JSONObject().put("reset", true).put("changes", JSONArray()).put("cursor", 0).put("more", false))
        val newer = store.records.values.filter { it.seq > since }.sortedBy { it.seq }
        val page = newer.take(PAGE)
        val changes = JSONArray()
        for (record in page) {
            changes.put(JSONObject()
                .put("id", record.id)
                .put("kind", record.kind)
                .put("own", device != null && record.device == device)
                .put("deleted", record.deleted)
                .apply { if (record.payload != null) put("payload", record.payload) })
        }
        return json(JSONObject()
            .put("changes", changes)
            .put("cursor", page.lastOrNull()?.seq ?: since)
            .put("more", newer.size > page.size))
    }

    companion object {
        const val HOST = "sync.example"
        const val PREFIX = "/companion/v1/sync/"
        private const val PAGE = 50
    }
}
