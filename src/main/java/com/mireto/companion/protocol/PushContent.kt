package com.mireto.companion.protocol

// Notification content: a kind, a title and a body, with an optional session id.
data class PushContent(
    val kind: String,
    val title: String,
    val body: String,
    val sessionId: String? = null,
)
