package com.mireto.companion.data

import java.text.Normalizer

/**
 * One conversational exchange: a user message plus every reply that follows
 * it (partials, tool events, and the final answer).
 */
data class PhoneTurn(val user: PhoneMessage?, val replies: List<PhoneMessage> = emptyList()) {

    /** Id of the user message, or of the first reply when there is no user message. */
    val id: String get() = user?.id ?: replies.firstOrNull()?.id.orEmpty()

    /** Replies in this turn whose role is "assistant". */
    val assistants: List<PhoneMessage> get() = replies.filter { it.role == "assistant" }

    /**
     * Keyed by call id; if two results share an id, the later reply's result wins, since
     * associateBy keeps the last.
     */
    val results: Map<String, ToolResult>
        get() = replies.mapNotNull { it.toolResult }.associateBy { it.callId }

    /** Non-empty assistant reply texts joined by blank lines. */
    val text: String
        get() = assistants.map { it.text }.filter(String::isNotEmpty).joinToString("\n\n")

    /** Sources from this turn's successful web searches, without duplicates. */
    val sources: List<ToolSource>
        get() = SourceList.unique(
            replies.mapNotNull { it.toolResult }
                .filter { it.name == "web_search" && !it.isError }
                .flatMap { it.sources })

    companion object {
        /** Fold a flat message list into turns. */
        fun group(messages: List<PhoneMessage>): List<PhoneTurn> {
            val turns = mutableListOf<PhoneTurn>()
            for (m in messages) {
                // Each user message opens a new turn, and every other role is appended to the most
                // recent turn.
                if (m.role == "user") turns.add(PhoneTurn(user = m))
                else {
                    // A reply with no preceding user message still gets its own unit.
                    if (turns.isEmpty()) turns.add(PhoneTurn(user = null, replies = listOf(m)))
                    else turns[turns.lastIndex] =
                        turns.last().copy(replies = turns.last().replies + m)
                }
            }
            return turns
        }

        /**
         * Ids of turns containing [query] in the user message or any assistant
         * reply.
         */
        fun matching(query: String, turns: List<PhoneTurn>): List<String> {
            // Query and texts both go through fold, so "Café" matches "cafe": NFD splits é into e
            // plus a combining mark, which is then stripped.
            val q = fold(query.trim())
            // A blank query matches nothing rather than every turn.
            if (q.isEmpty()) return emptyList()
            return turns
                .filter { turn ->
                    (turn.user?.text?.let { fold(it) }?.contains(q) == true) ||
                        turn.replies.any { it.role == "assistant" && fold(it.text).contains(q) }
                }
                .map { it.id }
        }

        /** Case/diacritic-insensitive form of a string for search matching. */
        fun fold(text: String): String =
            Normalizer.normalize(text, Normalizer.Form.NFD)
                .replace("\\p{Mn}+".toRegex(), "")
                .lowercase()

        /**
         * Render a conversation as plain text for sharing: user text plus
         * attachment chips, and each turn's assistant reply text.
         */
        fun transcript(title: String, turns: List<PhoneTurn>): String = buildList {
            if (title.isNotEmpty()) add(title)
            for (turn in turns) {
                turn.user?.let { user ->
                    val parts = buildList {
                        // Blank text is filtered out below, so an attachment-only message still
                        // yields a You block, and an empty one yields none.
                        add(user.text.trim())
                        for (a in user.attachments) add("[${a.name}]")
                    }.filter(String::isNotEmpty)
                    if (parts.isNotEmpty()) add("You:\n" + parts.joinToString("\n"))
                }
                // A turn with no non-empty assistant text adds no Mireto block.
                turn.text.trim().takeIf(String::isNotEmpty)?.let { add("Mireto:\n" + it) }
            }
        }.joinToString("\n\n")
    }
}
