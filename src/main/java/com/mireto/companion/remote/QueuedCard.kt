package com.mireto.companion.remote

// Pure decisions for a queued message card.
object QueuedCard {
    // While a turn runs the card steers it; an idle session sends it.
    enum class Action { STEER, SEND }

    /**
     * While running, a parked message gets no action at all, even if sendable. When idle, both
     * canSend and the message's canSendNow must hold.
     */
    fun action(message: PendingMessage, running: Boolean, canSend: Boolean): Action? =
        if (running) {
            if (message.parked) null else Action.STEER
        } else if (canSend && message.canSendNow) Action.SEND else null

    // Fixed state copy, never a queue ordinal.
    fun note(message: PendingMessage): String =
        if (message.parked) "Parked by Stop" else "Queued \u00b7 after this reply"

    fun badge(message: PendingMessage): String? = if (message.parked) "Parked" else null

    // The reorder steps available at a place in the queue: -1 toward the
    // front, 1 toward the back.
    fun moves(place: Int, count: Int): List<Int> =
        listOfNotNull(if (place > 0) -1 else null, if (place < count - 1) 1 else null)

    // The notice if any, else the readable text on one line, else an
    // attachment count.
    fun preview(message: PendingMessage): String =
        message.notice ?: Mention.readable(message.text).trim().ifEmpty {
            // Exactly one item reads "1 attachment". Zero or many use the plural, e.g. "0
            // attachments".
            if (message.contextItems.size == 1) "1 attachment" else "${message.contextItems.size} attachments"
        }.replace("\n", " ")

    // The overflow menu: Edit, then the available moves.
    fun menu(place: Int, count: Int): List<String> =
        buildList {
            add("Edit Message")
            moves(place, count).forEach { add(if (it < 0) "Move Up" else "Move Down") }
        }

    // The same move actions, named for assistive technology.
    fun accessibilityActions(place: Int, count: Int): List<String> =
        moves(place, count).map { if (it < 0) "Move up" else "Move down" }

    // The id list with one id swapped by offset, or null when the id is
    // missing or the target falls outside the list.
    fun moved(ids: List<String>, id: String, offset: Int): List<String>? {
        val at = ids.indexOf(id)
        val target = at + offset
        if (at < 0 || target !in ids.indices) return null
        val next = ids.toMutableList()
        // The right side reads next[target] before `also` overwrites it, so the two entries swap
        // without a temporary.
        next[at] = next[target].also { next[target] = next[at] }
        return next
    }

    // Messages in the given id order first, ids with no message dropped,
    // then the messages whose ids are not listed, in their own order.
    fun reordered(messages: List<PendingMessage>, ids: List<String>): List<PendingMessage> =
        ids.mapNotNull { id -> messages.firstOrNull { it.id == id } } +
            messages.filter { it.id !in ids }

    // The live drag over fixed-height rows: the top is clamped to the
    // list and the slot follows the item's center across row midpoints.
    fun drag(place: Int, count: Int, height: Float, top: Float): Pair<Float, Int> {
        // The top stays between the first and last row, e.g. height 40 and count 3 give 0..80. The
        // max guards count 0.
        val y = top.coerceIn(0f, maxOf(0f, height * (count - 1)))
        val center = y + height / 2f
        var slot = place
        // Example: place 0, height 40, top 50 gives center 70. That passes the 60 midpoint, so the
        // slot is 1. Reaching slot 2 needs center 100.
        while (slot > 0 && center <= height * (slot - 1) + height / 2f) slot--
        while (slot < count - 1 && center >= height * (slot + 1) + height / 2f) slot++
        return y to slot
    }

    /**
     * Both from and to must be valid indices. `to` counts positions after the removal.
     */
    fun placed(ids: List<String>, from: Int, to: Int): List<String> =
        ids.toMutableList().apply { add(to, removeAt(from)) }
}
