package com.mireto.companion.voice.live

import com.mireto.companion.data.obj
import com.mireto.companion.remote.RemoteMessage
import java.security.MessageDigest

/** Turns live caption rows into revisioned captions and remote messages. */
class LiveCaptionRevisions {
    private val sent = mutableMapOf<String, Pair<String, Int>>()   // id -> (text, revision)
    private var takenRows = 0

    /** Shorter wait when rows were added since the last [take]. */
    fun saveWait(rows: List<LiveCaptionRow>): Int =
        if (rows.size > takenRows) FINISHED_WAIT else COMING_WAIT

    companion object {
        const val BATCH = 32
        const val FINISHED_WAIT = 250
        const val COMING_WAIT = 1500

        /** Trimmed text capped at 16,000 chars, or null when it is empty or the id is invalid. */
        fun savedText(row: LiveCaptionRow): String? {
            val text = LiveMacLink.prefix(row.text.trim(), 16000)
            return text.takeIf { it.isNotEmpty() && row.id.matches(idPattern) }
        }
        private val idPattern = Regex("""^[a-zA-Z0-9-]{1,80}$""")

        fun message(row: LiveCaptionRow, sessionId: String, liveSessionId: String, atMs: Long): RemoteMessage? {
            val text = savedText(row) ?: return null
            val item = obj("type" to "text", "text" to text, "additional" to obj("liveVoice" to obj("sessionId" to liveSessionId)))
            // sentAt is in seconds, so 1500 ms becomes 1.5.
            return RemoteMessage(messageId(sessionId, liveSessionId, row.id), row.role.raw, listOf(item),
                obj("sessionId" to sessionId, "conversationId" to sessionId, "liveSessionId" to liveSessionId, "sentAt" to atMs / 1000.0))
        }

        /** JSON-quotes the id tuple, then hashes it with SHA-256 in lowercase hexadecimal. */
        fun messageId(sessionId: String, liveSessionId: String, rowId: String): String {
            fun quote(value: String): String = buildString {
                append('"')
                for (c in value) when (c) {
                    '"' -> append("\\\""); '\\' -> append("\\\\"); '\u0008' -> append("\\b"); '\u000C' -> append("\\f")
                    '\n' -> append("\\n"); '\r' -> append("\\r"); '\t' -> append("\\t")
                    else -> if (c.code < 0x20) append(String.format("\\u%04x", c.code)) else append(c)
                }
                append('"')
            }
            // Quoting each part stops commas inside ids from making two tuples collide. The same
            // tuple always yields the same message id.
            val payload = listOf(sessionId, liveSessionId, rowId).joinToString(",", "[", "]", transform = ::quote)
            return "live-voice-" + MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }

    data class Caption(val id: String, val role: String, val text: String, val revision: Int)

    fun take(rows: List<LiveCaptionRow>): List<Caption> {
        /**
         * Counts every row passed in, including ones filtered out below, so saveWait compares raw
         * row counts.
         */
        takenRows = rows.size
        return rows.mapNotNull { row ->
            val text = savedText(row) ?: return@mapNotNull null
            val previous = sent[row.id]
            // Rows whose text is unchanged are skipped. Each changed text bumps the revision,
            // starting at 1.
            if (previous?.first == text) return@mapNotNull null
            val revision = (previous?.second ?: 0) + 1
            sent[row.id] = text to revision
            Caption(row.id, row.role.raw, text, revision)
        }
    }

    /** Marks captions as unsent again, but only while their revision is still the current one. */
    fun unsaved(captions: List<Caption>) {
        captions.forEach { caption ->
            val current = sent[caption.id]
            // Storing an empty text makes the next take resend this row, because saved text is
            // never empty. Keeping the revision means the resend gets the next number. A newer
            // revision taken since is left alone.
            if (current != null && current.second == caption.revision) sent[caption.id] = "" to current.second
        }
    }
}
