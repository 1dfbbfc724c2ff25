package com.mireto.companion.data

/** Titles chats take from their first message. */
object ChatTitles {
    private const val LIMIT = 60

    /** The prompt with its whitespace runs made single spaces, cut to 60 grapheme clusters. */
    fun from(text: String): String =
        graphemePrefix(text.trim().replace(Regex("\\s+"), " "), LIMIT).trimEnd()

    /** A Mac chat's title, by the same rule; empty when the message has no text. */
    fun macTitle(text: String): String = from(text)
}
