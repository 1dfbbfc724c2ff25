/*
 * Builds one session-list conversation from JSON and derives its command key and whether it
 * accepts user turns. The parser tries alternative key names and falls back to defaults, rejecting
 * entries that have no usable id.
 */
package com.mireto.companion.remote

import org.json.JSONObject

/**
 * One conversation in the session list.
 *
 * `commandKey` identifies the command that owns the conversation.
 */
data class RemoteChat(
    val sessionId: String,
    val title: String,
    val commandName: String,
    val extensionName: String,
    val commandType: String = "agent",
    val run: RemoteRun = RemoteRun.IDLE,
    val projectId: String? = null,
    val lastUseTime: Long = 0L,
    val isPinned: Boolean = false,
) {
    /**
     * Joins the extension and command names with a pipe. For example, extension "ext" and command
     * "ask" give "ext|ask".
     */
    val commandKey: String get() = "$extensionName|$commandName"

    /** Only agent/chat conversations with a named command take user turns. */
    val acceptsTurns: Boolean
        get() = (commandType == "agent" || commandType == "chat")
            && extensionName.isNotBlank() && commandName.isNotBlank()

    companion object {
        fun parse(json: JSONObject): RemoteChat? {
            // "sessionId" is tried before "id". When both yield null, no chat is built.
            val id = json.string("sessionId") ?: json.string("id") ?: return null
            // An id that is present but empty also rejects the entry.
            if (id.isEmpty()) return null
            // Falls back per field: title to "New chat", commandName to "name" then empty, and
            // commandType to "agent". The run status comes from "runStatus" or "run_status", else
            // an empty string. lastUseTime takes any Number, else 0.
            return RemoteChat(
                sessionId = id,
                title = json.string("title") ?: "New chat",
                commandName = json.string("commandName") ?: json.string("name").orEmpty(),
                extensionName = json.string("extensionName").orEmpty(),
                commandType = json.string("commandType") ?: "agent",
                run = RemoteRun.parse(json.string("runStatus") ?: json.string("run_status") ?: ""),
                projectId = json.string("projectId"),
                lastUseTime = (json.opt("lastUseTime") as? Number)?.toLong() ?: 0L,
                isPinned = json.opt("isPinned") as? Boolean ?: false,
            )
        }
    }
}
