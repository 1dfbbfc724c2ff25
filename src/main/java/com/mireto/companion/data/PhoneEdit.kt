package com.mireto.companion.data

/** Replaces the text of `messageId` (which must be the latest visible user
 * turn), adds the new attachments, drops everything after it, and clears
 * `isInterrupted`. */
fun ChatFile.editLast(
    messageId: String,
    text: String,
    attachments: List<Attachment>,
    now: Long = System.currentTimeMillis(),
): EditedChat? {
    val index =
        messages.indexOfLast { it.role == "user" && !it.isHidden }
            .takeIf { it >= 0 } ?: return null
    // Only the latest visible user turn can be edited. Any other id yields null.
    if (messages[index].id != messageId) return null
    val next = text.trim()
    val prompt = messages[index]
    // An edit that leaves neither text nor attachments is rejected.
    if (next.isEmpty() && prompt.attachments.isEmpty() && attachments.isEmpty()) return null

    // Image ids from tool results in the dropped messages are returned with the new chat.
    val orphaned = messages
        .drop(index + 1)
        .mapNotNull { it.toolResult }
        .flatMap { it.imageIds }

    // The title is regenerated only if it still matches the one derived from the first prompt, so
    // a renamed title survives.
    val title =
        if (index == 0 && next.isNotEmpty() && chat.title == ChatTitles.from(prompt.text)) {
            ChatTitles.from(next)
        } else {
            chat.title
        }
    // New attachments are appended, not substituted.
    val edited = prompt.copy(text = next, attachments = prompt.attachments + attachments)
    return EditedChat(
        ChatFile(
            chat = chat.copy(title = title, updatedAt = now, isInterrupted = false),
            messages = messages.take(index) + edited,
        ),
        orphaned,
    )
}

/** Drops everything after the latest visible user turn, keeps that prompt,
 * and clears `isInterrupted`. */
fun ChatFile.retryLast(now: Long = System.currentTimeMillis()): EditedChat? {
    val index =
        messages.indexOfLast { it.role == "user" && !it.isHidden }
            .takeIf { it >= 0 } ?: return null
    val orphaned = messages
        .drop(index + 1)
        .mapNotNull { it.toolResult }
        .flatMap { it.imageIds }
    // take(index + 1) keeps the prompt and any hidden messages before it.
    return EditedChat(
        ChatFile(
            chat = chat.copy(updatedAt = now, isInterrupted = false),
            messages = messages.take(index + 1),
        ),
        orphaned,
    )
}
