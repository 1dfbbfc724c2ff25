package com.mireto.companion.ui

/** The decisions behind editing a queued message: what Save may send, and whether leaving
 *  the editor has anything to throw away. */
object QueuedEdit {

    /** Save needs text that wasn't already saved — empty or unchanged has nothing to send. */
    fun canSave(text: String, original: String): Boolean =
        text.trim().isNotEmpty() && text.trim() != original.trim()

    /** Changed text is unsaved work; untouched text is not. */
    fun asksToDiscard(text: String, original: String): Boolean = text != original
}
