package com.mireto.companion.remote

import com.mireto.companion.data.obj
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * One pairing's on-disk chat cache — a folder of small JSON files. The list snapshot and each
 * transcript sit in their own files, so opening one chat never decodes the rest. Every access
 * and the teardown go through [RemoteCacheStore].
 */
class RemoteChatCache internal constructor(
    private val store: RemoteCacheStore,
    val pairingId: String,
    internal val folder: File,
) {
    internal var closed = false

    /** The cached chat list, or null when missing or unreadable. */
    suspend fun list(): ListSnapshot? = store.access(this) run@{ folder ->
        val root = read(folder, "list.json") ?: return@run null
        // A missing key or wrong type yields null, the same as no cache.
        runCatching {
            ListSnapshot(
                recent = root.getJSONArray("recent").objects(),
                projects = root.getJSONArray("projects").objects(),
                agents = root.getJSONArray("agents").objects(),
            )
        }.getOrNull()
    }

    suspend fun saveList(encoded: String, keeping: Set<String>) {
        store.access(this) { folder ->
            write(folder, "list.json", encoded)
            // Trim chats that fell off the list.
            val keep = keeping.mapTo(HashSet()) { transcriptFile(it) }
            folder.listFiles().orEmpty()
                .filter { it.name.startsWith("s-") && it.name !in keep }
                .forEach { it.delete() }
        }
    }

    /** The cached transcript for [sessionId], or null when missing or unreadable. */
    suspend fun transcript(sessionId: String): Transcript? =
        store.access(this) run@{ folder ->
            val root = read(folder, transcriptFile(sessionId)) ?: return@run null
            runCatching {
                Transcript(
                    messages = root.getJSONArray("messages").objects().map { message ->
                        RemoteMessage(
                            id = message.getString("id"),
                            role = message.getString("role"),
                            parts = message.getJSONArray("parts").values(),
                            additional = message.optJSONObject("additional") ?: JSONObject(),
                            storedAt = MessageSync.stamp(message.string("storedAt")),
                        )
                    },
                    hasOlder = root.getBoolean("hasOlder"),
                )
            }.getOrNull()
        }

    suspend fun saveTranscript(encoded: String, sessionId: String) {
        store.access(this) { folder -> write(folder, transcriptFile(sessionId), encoded) }
    }

    suspend fun close() {
        store.close(this)
    }

    data class ListSnapshot(
        val recent: List<JSONObject>,
        val projects: List<JSONObject>,
        val agents: List<JSONObject>,
    ) {
        fun encode(): String = obj(
            "recent" to JSONArray(recent),
            "projects" to JSONArray(projects),
            "agents" to JSONArray(agents),
        ).toString()
    }

    data class Transcript(val messages: List<RemoteMessage>, val hasOlder: Boolean)

    companion object {
        /** The newest turns a chat keeps on disk between opens. */
        const val messageLimit = 200

        fun encodeTranscript(messages: List<RemoteMessage>, hasOlder: Boolean): String {
            val kept = messages.takeLast(messageLimit)
            return obj(
                "messages" to JSONArray(
                    kept.map { message ->
                        // A message without a stamp stays unstamped in the cache.
                        obj(
                            "id" to message.id,
                            "role" to message.role,
                            "parts" to JSONArray(message.parts),
                            "additional" to message.additional,
                        ).apply { message.storedAt?.let { put("storedAt", it) } }
                    }
                ),
                "hasOlder" to (hasOlder || messages.size > messageLimit),
            ).toString()
        }

        // The session id is hashed into the file name rather than used as is.
        private fun transcriptFile(sessionId: String): String =
            "s-${RemoteCacheStore.hash(sessionId)}.json"

        private fun read(folder: File, name: String): JSONObject? = runCatching {
            val file = File(folder, name)
            // A file over 40 MiB (41943040 bytes) counts as missing and is never loaded into
            // memory.
            if (!file.isFile || file.length() > 41943040L) null
            else JSONObject(file.readText())
        }.getOrNull()

        private fun write(folder: File, name: String, encoded: String) {
            // Any failure is dropped: the cache is best-effort, and a failed write leaves the
            // previous file in place.
            runCatching {
                // mkdirs() returns false when the folder already exists, so the check passes if
                // either call shows a directory.
                check(folder.mkdirs() || folder.isDirectory)
                val target = File(folder, name)
                // Writing to a side file and renaming it means a reader sees either the old file
                // or the whole new one, never a partial write.
                val temporary = File(folder, "$name.tmp")
                FileOutputStream(temporary).use { stream ->
                    stream.write(encoded.toByteArray())
                    // The bytes are flushed to disk before the rename, so the renamed file is
                    // never left empty or short.
                    stream.fd.sync()
                }
                check(temporary.renameTo(target))
            }
        }
    }
}
