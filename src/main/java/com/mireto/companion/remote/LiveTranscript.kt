/*
 * Keeps a committed chat list plus at most one in-progress assistant reply, and folds streamed
 * JSON frames into them. apply reads each frame's action. append_message commits the previous
 * reply, merges the incoming messages into the list, and lifts the last assistant message out as
 * the live reply. Every other action rewrites the live reply's parts. applyFinal swaps in the
 * completed reply, and commitLive places it back into the list through the companion's matching by
 * message id or shared part ids, which keeps the older storedAt when the new one is null.
 */
package com.mireto.companion.remote

import org.json.JSONObject

/**
 * Chat transcript that merges streamed message frames into a live reply, which is committed
 * into [messages] once the reply is complete.
 */
class LiveTranscript(
    messages: List<RemoteMessage> = emptyList(),
    val fallbackId: String,
) {
    /**
     * Replaced with a new list on each change, never edited in place, so earlier snapshots stay
     * valid.
     */
    var messages: List<RemoteMessage> = messages
    /**
     * The reply being built; it is either missing from messages or shadowed there by a row with
     * the same id, which visible and commitLive overlay through placing.
     */
    var live: RemoteMessage? = null

    // Committed messages with the live reply placed over its stored copy, or appended.
    val visible: List<RemoteMessage>
        get() = live?.let { placing(it, messages) } ?: messages

    fun apply(response: JSONObject) {
        val incoming = response.optJSONArray("messages")?.objects()?.map(RemoteMessage::parse).orEmpty()
        // Frames without messages change nothing, so they neither seed nor clear the live reply.
        if (incoming.isEmpty()) return
        // A missing action goes to the non-append branch, whose fallback appends the parts after
        // dropping a trailing loader.
        val action = response.string("action") ?: ""
        if (action == "append_message") {
            // Committing first keeps the previous reply from being lost when live is reassigned
            // below.
            commitLive()
            // Drop loader-only rows and the trailing loader of the last message.
            messages = messages.filterNot { it.loadingOnly }
            messages.lastOrNull()?.let { e ->
                messages = messages.dropLast(1) + e.copy(parts = dropLoader(e.parts))
            }
            for (message in incoming) {
                val base = messages
                if (message.isUser) {
                    // A user echo replaces its stored copy, else the latest pending local copy with the same text.
                    val committed = base.indexOfFirst { it.id.isNotEmpty() && it.id == message.id }
                    // Without an id match, the newest row whose id starts with localPrefix and has
                    // the same plainText is taken; with two pending "hi" rows, the later one is
                    // replaced.
                    val pending = if (committed >= 0) committed else base.indexOfLast { it.id.startsWith(localPrefix) && it.plainText == message.plainText }
                    messages = if (pending < 0) base + message else base.toMutableList().also {
                        it[pending] = replacing(it[pending], message)
                    }
                } else {
                    messages = placing(message, base)
                }
            }
            // The last appended reply becomes the live message; taken out of the list when it is the last row.
            val target = incoming.last()
            // Finds the stored row of the last incoming message, which is placed by id and so
            // never duplicated.
            val visibleIndex = messages.indexOfLast { it.id == target.id }
            if (!target.isUser && visibleIndex >= 0) {
                var hidden = messages[visibleIndex]
                // An id is needed so placing can find this row again later.
                if (hidden.id.isEmpty()) hidden = hidden.copy(id = fallbackId)
                // A last row is removed, so visible appends live at the end; an earlier row stays
                // as a placeholder that live later overlays by id.
                messages = if (visibleIndex == messages.lastIndex) {
                    messages.dropLast(1)
                } else {
                    messages.toMutableList().also { it[visibleIndex] = hidden }
                }
                live = hidden
            }
        } else {
            // With no live reply, seed either continues the last assistant message or starts an
            // empty reply.
            val existing = live ?: seed(incoming.first())
            val update = incoming.first().parts
            val parts = when (action) {
                "overwrite_last_message_all_content", "overwrite_last_message_all_flow_content" -> update
                "overwrite_last_message_last_content_of_id",
                "overwrite_last_message_last_flow_content_of_id" -> {
                    // Each update part replaces the last part with the same non-null id; parts
                    // without a match are appended after a trailing loader is dropped.
                    var merged = existing.parts
                    for (p in update) {
                        val id = (p as? JSONObject)?.string("id")
                        merged = replace(merged, p) {
                            id != null && (it as? JSONObject)?.string("id") == id
                        }
                    }
                    merged
                }
                "overwrite_last_message_last_content_of_type",
                "overwrite_last_message_last_flow_content_of_type" -> {
                    var merged = existing.parts
                    for (p in update) {
                        // Matching by type, so a new part replaces the last existing part of its
                        // type.
                        merged = replace(merged, p) { it.partType() == p.partType() }
                    }
                    merged
                }
                "append_to_last_message_content", "append_to_last_message_flow_content" ->
                    dropLoader(existing.parts) + update
                "append_to_last_message_last_thinking_content" ->
                    appendThinking(update, dropLoader(existing.parts))
                "append_to_last_message_last_text_content" ->
                    appendText(update, dropLoader(existing.parts))
                else -> dropLoader(existing.parts) + update
            }
            // When seed returned the last committed row, that row stays in messages and live
            // shadows it by id.
            live = existing.copy(parts = parts)
        }
    }

    fun applyFinal(response: JSONObject) {
        // Only the last message of the final frame is used.
        var final = response.optJSONArray("messages")?.objects()?.map(RemoteMessage::parse)?.lastOrNull() ?: return
        if (final.isUser || final.parts.isEmpty()) return
        val current = this.live
        if (current == null) {
            // With no live reply, a stored copy found by id is updated in place and nothing
            // becomes live.
            val index = messages.indexOfFirst { final.id.isNotEmpty() && it.id == final.id }
            if (index >= 0) {
                messages = messages.toMutableList().also { it[index] = replacing(it[index], final) }
                return
            }
            // Another assistant row already holding its part ids under a different id counts as a
            // copy, so the reply is skipped.
            if (hasCopy(final, messages)) return
            final = final.copy(id = final.id.ifEmpty { fallbackId })
        } else {
            // Keeping the live id lets placing later land on the same row.
            final = replacing(current, final.copy(id = current.id))
        }
        live = final
    }

    fun commitLive() {
        live?.let { messages = placing(it, messages) }
        live = null
    }

    /**
     * Returns the last message itself, not a blank copy, so later updates build on its existing
     * parts.
     */
    private fun seed(first: RemoteMessage): RemoteMessage {
        // A frame with the same id as the last assistant message, or without an id, continues it.
        val last = messages.lastOrNull()
        if (last != null && !last.isUser && (last.id == first.id || first.id.isEmpty())) return last
        return first.copy(id = first.id.ifEmpty { fallbackId }, parts = emptyList())
    }

    /** Appends the incoming text to the last text part, or adds a new text part after other parts. */
    private fun appendText(incoming: List<Any>, parts: List<Any>): List<Any> {
        // The text of all incoming text parts joined together, for example "lo" appended to a last
        // part "Hel" gives "Hello".
        val delta = incoming.filter { it.partType() == "text" }.mapNotNull { (it as? JSONObject)?.string("text") }.joinToString("")
        // With no text part yet, the raw incoming parts are appended unchanged.
        if (parts.any { it.partType() == "text" }) {
            val last = parts.lastOrNull() as? JSONObject
            if (last == null || last.partType() != "text") {
                val template = incoming.firstOrNull { it.partType() == "text" } as? JSONObject
                    ?: JSONObject().put("type", "text")
                // Copying through toString leaves the template object unchanged.
                return parts + JSONObject(template.toString()).put("text", delta)
            }
            return parts.dropLast(1) + JSONObject(last.toString()).put("text", (last.string("text").orEmpty()) + delta)
        }
        return parts + incoming
    }

    /** Appends a thinking delta to the last thinking part, carrying over status and time from the incoming part. */
    private fun appendThinking(incoming: List<Any>, parts: List<Any>): List<Any> {
        val delta = incoming.filter { it.partType() == "thinking" }.mapNotNull { (it as? JSONObject)?.string("thinkingContent") }.joinToString("")
        // If there is no last thinking part, the incoming parts are appended as they are.
        val last = parts.lastOrNull() as? JSONObject ?: return parts + incoming
        if (last.partType() != "thinking") return parts + incoming
        val mergedPart = JSONObject(last.toString()).put("thinkingContent", (last.string("thinkingContent").orEmpty()) + delta)
        val incomingPart = incoming.lastOrNull() as? JSONObject
        // Status and time come from the last incoming part only, and only when it carries them.
        for (key in listOf("thinkingStatus", "thinkingTime")) {
            if (incomingPart?.has(key) == true) mergedPart.put(key, incomingPart.opt(key))
        }
        return parts.dropLast(1) + mergedPart
    }

    companion object {
        const val localPrefix = "local-"

        /**
         * Loader parts and empty ids are left out, so a bare loader never links two messages.
         */
        fun partIds(message: RemoteMessage): Set<String> =
            message.parts.filter { it.partType() != "loading_indicator" }.mapNotNull { (it as? JSONObject)?.string("id")?.takeIf { id -> id.length > 0 } }.toSet()

        private fun shares(ids: Set<String>, message: RemoteMessage): Boolean =
            message.parts.any { ids.contains((it as? JSONObject)?.string("id")) }

        fun hasCopy(reply: RemoteMessage, messages: List<RemoteMessage>): Boolean {
            val ids = partIds(reply)
            // Rows with the reply's own id are excluded, because placing already matches those by
            // id.
            return ids.isNotEmpty() && messages.any { !it.isUser && it.id != reply.id && shares(ids, it) }
        }

        // Puts the reply over the first message with its id or sharing its part ids, dropping the other matches.
        fun placing(reply: RemoteMessage, messages: List<RemoteMessage>): List<RemoteMessage> {
            val ids = partIds(reply)
            // Any row with the reply's id matches, as does any assistant row sharing a part id.
            // For [a, b sharing p1, c] and a reply with id a and part p1, indices 0 and 1 match.
            val duplicates = messages.indices.filter {
                (reply.id.isNotEmpty() && messages[it].id == reply.id) || (ids.isNotEmpty() && !messages[it].isUser && shares(ids, messages[it]))
            }
            val index = duplicates.firstOrNull() ?: return messages + reply
            // Row 0 takes the reply and row 1 is dropped, giving [reply, c].
            return messages.mapIndexedNotNull { i, message ->
                if (i == index) replacing(message, reply)
                else if (i in duplicates) null
                else message
            }
        }

        /**
         * The new message wins, except that a null storedAt falls back to the old one.
         */
        private fun replacing(old: RemoteMessage, message: RemoteMessage) = message.copy(storedAt = message.storedAt ?: old.storedAt)

        /**
         * Only a trailing loader is removed; loaders elsewhere remain.
         */
        fun dropLoader(parts: List<Any>): List<Any> =
            if (parts.lastOrNull()?.partType() == "loading_indicator") parts.dropLast(1) else parts

        private fun replace(parts: List<Any>, part: Any, matches: (Any) -> Boolean): List<Any> {
            // With no match, the part goes at the end after the loader is removed.
            val index = parts.indexOfLast(matches).takeIf { it >= 0 } ?: return dropLoader(parts) + part
            return parts.toMutableList().also { it[index] = part }
        }
    }
}
