/*
 * Decides whether a turn's reply shows an action menu and which entries it lists. items relies on
 * hasActions, so both apply the same rules.
 */
package com.mireto.companion.data

/** Action-menu model: copy, text selection, read aloud/stop, and share. */
object PhoneReplyMenu {
    enum class Item { COPY, SELECT_TEXT, READ_ALOUD, STOP_READING, SHARE }

    fun hasActions(
        turn: PhoneTurn,
        latest: Boolean,
        running: Boolean,
        inCall: Boolean,
    ): Boolean {
        // A turn with no assistant messages has no menu. Only the last assistant's status counts,
        // and it must be "complete".
        val status = turn.assistants.lastOrNull()?.status ?: return false
        if (status != "complete") return false
        if (turn.text.isEmpty()) return false
        // The newest turn keeps its menu hidden while a run is still going. Older turns keep
        // theirs.
        if (latest && running) return false
        if (inCall) return false
        return true
    }

    fun items(
        turn: PhoneTurn,
        latest: Boolean,
        running: Boolean,
        inCall: Boolean,
        speaking: Boolean,
    ): List<Item> {
        if (!hasActions(turn, latest, running, inCall)) return emptyList()
        // A shown menu always has four entries, and the third switches between stop and read aloud
        // depending on speaking.
        return listOf(
            Item.COPY,
            Item.SELECT_TEXT,
            if (speaking) Item.STOP_READING else Item.READ_ALOUD,
            Item.SHARE,
        )
    }
}
