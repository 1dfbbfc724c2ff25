package com.mireto.companion.voice.live

import com.mireto.companion.remote.RemoteMessage

/** The heard messages of one Mac chat session. */
data class MacChatHeard(val sessionId: String = "", val messages: List<RemoteMessage> = emptyList()) {
    /**
     * Fields other than id, role and plain text don't count as differences.
     */
    fun same(other: MacChatHeard): Boolean =
        sessionId == other.sessionId && MacHeard.same(messages, other.messages)
}
