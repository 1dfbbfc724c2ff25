/*
 * Stores chats as one JSON file per chat id under a root folder, with attachment bytes under
 * attachments/<chatId>/ and raw sync blobs under sync/. A Gson instance with custom deserializers
 * turns stored JSON into ChatFile values, filling defaults for absent fields and rejecting records
 * without ids or roles; load, list, decode and recoverInterrupted read through it. save and
 * saveSyncData write through atomicWrite. Every id that becomes part of a path is checked by
 * isSafe first, and most public methods synchronize on the store so file reads and writes from
 * different threads do not interleave.
 */
package com.mireto.companion.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import java.io.File
import kotlin.math.roundToLong

class ChatStore(val root: File) {
    // Timestamps may arrive as fractional numbers; round them to whole millis.
    private val millis = JsonDeserializer<Long> { json, _, _ -> json.asDouble.roundToLong() }
    /**
     * Gson treats primitive long and boxed Long as separate types, so the rounding deserializer is
     * registered for both; 1699999999999.6 becomes 1700000000000.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(Long::class.java, millis)
        .registerTypeAdapter(java.lang.Long::class.java, millis)
        .registerTypeAdapter(ToolResult::class.java, JsonDeserializer { json, _, ctx ->
            val o = json.asJsonObject
            // ToolResult is built field by field, so a missing callId or name throws and absent
            // lists become empty.
            ToolResult(
                callId = o.text("callId") ?: error("Missing tool call id"),
                name = o.text("name") ?: error("Missing tool name"),
                content = o.text("content").orEmpty(),
                isError = o.flag("isError"),
                sources = o.array("sources")?.map {
                    ctx.deserialize<ToolSource>(it, ToolSource::class.java)
                }.orEmpty(),
                imageIds = o.array("imageIds")?.map { it.asString }.orEmpty(),
                errorKind = o.text("errorKind")
            )
        })
        .registerTypeAdapter(ChatFile::class.java, JsonDeserializer { json, _, ctx ->
            val o = json.asJsonObject
            val c = o.getAsJsonObject("chat")
            // A missing createdAt becomes 0, and a missing updatedAt falls back to createdAt:
            // createdAt 5000 with no updatedAt gives 5000 for both.
            val created = c.number("createdAt") ?: 0L
            val chat = PhoneChat(
                id = c.text("id") ?: error("Missing chat id"),
                title = c.text("title").orEmpty(),
                createdAt = created,
                updatedAt = c.number("updatedAt") ?: created,
                isPinned = c.flag("isPinned"),
                model = c.get("model")?.takeUnless { it.isJsonNull }?.let {
                    ctx.deserialize<ModelChoice>(it, ModelChoice::class.java)
                },
                isInterrupted = c.flag("isInterrupted")
            )
            // A missing messages array gives an empty chat, but one malformed message aborts
            // decoding of the whole chat.
            val messages = o.array("messages")?.map { e ->
                val m = e.asJsonObject
                // An unknown or missing status is read as complete.
                PhoneMessage(
                    role = (m.text("role") ?: error("Missing message role")).also {
                        // Any role other than these three throws IllegalArgumentException and
                        // fails the whole file.
                        require(it in listOf("user", "assistant", "tool"))
                    },
                    id = m.text("id") ?: error("Missing message id"),
                    text = m.text("text").orEmpty(),
                    thinking = m.text("thinking").orEmpty(),
                    attachments = m.array("attachments")?.map {
                        ctx.deserialize<Attachment>(it, Attachment::class.java)
                    }.orEmpty(),
                    toolCalls = m.array("toolCalls")?.map {
                        ctx.deserialize<ToolCall>(it, ToolCall::class.java)
                    }.orEmpty(),
                    toolResult = m.get("toolResult")?.takeUnless { it.isJsonNull }?.let {
                        ctx.deserialize<ToolResult>(it, ToolResult::class.java)
                    },
                    status = m.text("status")?.takeIf { it in listOf("complete", "streaming", "interrupted", "failed") } ?: "complete",
                    error = m.text("error"),
                    errorKind = m.text("errorKind"),
                    model = m.get("model")?.takeUnless { it.isJsonNull }?.let {
                        ctx.deserialize<ModelChoice>(it, ModelChoice::class.java)
                    },
                    replay = m.get("replay")?.takeUnless { it.isJsonNull },
                    isHidden = m.flag("isHidden"),
                    isVoice = m.flag("isVoice"),
                    createdAt = m.number("createdAt") ?: 0L
                )
            }.orEmpty()
            ChatFile(chat, messages)
        })
        .create()

    init {
        // mkdirs returns false when the folder already exists, so isDirectory covers that case; a
        // plain file at root fails here.
        require(root.mkdirs() || root.isDirectory)
    }

    private fun file(id: String): File {
        // The allowed characters exclude dots and slashes, so an id like "../x" throws before any
        // path is built.
        require(isSafe(id)) { "Invalid chat id" }
        return File(root, "$id.json")
    }

    @Synchronized
    fun load(id: String): ChatFile? {
        val target = file(id)
        if (!target.isFile) return null
        // A read or parse failure, or a stored chat id that differs from the file name, yields
        // null instead of an exception.
        return runCatching { gson.fromJson(target.readText(), ChatFile::class.java).apply { require(chat.id == id && isSafe(chat.id)) } }
            .getOrNull()
    }

    @Synchronized
    fun list(): List<ChatFile> = root.listFiles()
        .orEmpty()
        .filter { it.extension == "json" && isSafe(it.nameWithoutExtension) }
        .mapNotNull { load(it.nameWithoutExtension) }
        .sortedWith(compareByDescending<ChatFile> { it.chat.isPinned }.thenByDescending { it.chat.updatedAt })

    @Synchronized
    fun save(value: ChatFile) {
        atomicWrite(file(value.chat.id), encode(value))
    }

    fun encode(value: ChatFile): ByteArray = gson.toJson(value).toByteArray()

    /**
     * Unlike load, decode throws on malformed input and has no file name to compare the id with.
     */
    fun decode(bytes: ByteArray): ChatFile =
        gson.fromJson(String(bytes), ChatFile::class.java).also { require(isSafe(it.chat.id)) }

    // Writes to a temporary file first, then renames it over the target.
    private fun atomicWrite(file: File, data: ByteArray) {
        file.parentFile!!.mkdirs()
        // The temporary file sits beside the target so the rename stays within one folder; an
        // earlier .tmp is overwritten.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.outputStream().use {
            it.write(data)
            // Forces the bytes to the device before the rename makes them visible under the target
            // name.
            it.fd.sync()
        }
        check(temporary.renameTo(file)) { "Couldn't save chat" }
    }

    @Synchronized
    fun syncData(name: String): ByteArray? {
        require(isSafe(name))
        // The isSafe check keeps the name inside sync/.
        val target = File(root, "sync/$name")
        return target.takeIf { it.isFile }?.readBytes()
    }

    @Synchronized
    fun saveSyncData(name: String, bytes: ByteArray) {
        require(isSafe(name))
        atomicWrite(File(root, "sync/$name"), bytes)
    }

    /**
     * Gathers ids from attachments and tool-result images, dropping unsafe ids and duplicates
     * while keeping first-seen order.
     */
    fun attachmentIds(value: ChatFile): List<String> =
        (value.messages.flatMap { it.attachments.map { part -> part.id } } +
            value.messages.flatMap { it.toolResult?.imageIds.orEmpty() })
            .filter { isSafe(it) }
            .distinct()

    @Synchronized
    fun delete(id: String) {
        file(id).delete()
        // Also removes the chat's whole attachment folder; missing files are ignored.
        File(root, "attachments/$id").deleteRecursively()
    }

    fun attachmentFile(chatId: String, attachmentId: String): File {
        require(isSafe(chatId) && isSafe(attachmentId))
        // Creates attachments/<chatId> on demand so callers can write to the returned file
        // directly.
        return File(root, "attachments/$chatId/$attachmentId").also { it.parentFile!!.mkdirs() }
    }

    fun attachment(id: String, chatId: String? = null): ByteArray? {
        if (!isSafe(id)) return null
        // Searches every chat's attachment folder. Sorting on the boolean puts the folder named
        // chatId first (true above false), and the first existing file wins; read errors give
        // null.
        return root.resolve("attachments").listFiles().orEmpty()
            .sortedByDescending { it.name == chatId }
            .map { File(it, id) }
            .firstOrNull { it.isFile }
            ?.runCatching { readBytes() }?.getOrNull()
    }

    @Synchronized
    fun recoverInterrupted() {
        // Only chats with a streaming message are rewritten: those messages become interrupted and
        // the chat is flagged.
        list().filter { it.messages.any { message -> message.status == "streaming" } }.forEach {
            save(
                it.copy(
                    chat = it.chat.copy(isInterrupted = true),
                    messages = it.messages.map { message ->
                        if (message.status == "streaming") message.copy(status = "interrupted") else message
                    }
                )
            )
        }
    }

    @Synchronized
    fun wipe() {
        // Removes chats, attachments and sync data together, then recreates an empty root.
        root.deleteRecursively()
        root.mkdirs()
    }

    companion object {
        /**
         * Accepts 1 to 128 ASCII letters, digits, underscores or hyphens: "chat_1" passes; "a.b"
         * and a 129-character id fail.
         */
        fun isSafe(id: String): Boolean = id.length in 1..128 && Regex("[A-Za-z0-9_-]+").matches(id)
    }
}
