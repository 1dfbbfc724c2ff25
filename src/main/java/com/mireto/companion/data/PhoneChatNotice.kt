/*
 * Builds a title and body from a chat's latest assistant reply, or returns null when no assistant
 * message exists.
 */
package com.mireto.companion.data

object PhoneChatNotice {
    fun content(file: ChatFile): Pair<String, String>? {
        val reply = file.messages.lastOrNull { it.role == "assistant" } ?: return null
        val body = when {
            // Failure is checked first, even when the reply has text.
            reply.status == "failed" -> reply.error ?: "The reply failed."
            reply.text.isEmpty() -> "Reply finished."
            else -> graphemePrefix(reply.text, 160)
        }
        // Pair of title and body. An untitled chat uses "Mireto".
        return file.chat.title.ifEmpty { "Mireto" } to body
    }
}
