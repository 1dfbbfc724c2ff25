package com.mireto.companion.data

/**
 * One chat on disk: the chat record plus its messages.
 */
data class ChatFile(
    val chat: PhoneChat,
    val messages: List<PhoneMessage> = emptyList(),
)
