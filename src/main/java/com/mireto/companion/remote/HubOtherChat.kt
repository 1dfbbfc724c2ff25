package com.mireto.companion.remote

/**
 * A clarify in another chat that is not shown here.
 */
data class HubOtherChat(
    val sessionId: String,
    val title: String = "Chat",
    val step: String? = null,
    val readOnly: Boolean = false,
)
