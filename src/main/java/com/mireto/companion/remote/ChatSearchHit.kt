package com.mireto.companion.remote

/**
 * sessionId and snippet are never null; createdAt and messageId may be.
 */
data class ChatSearchHit(
    val sessionId: String,
    val createdAt: Double?,
    val snippet: String,
    /** The matched message's id, when known. */
    val messageId: String? = null,
)
