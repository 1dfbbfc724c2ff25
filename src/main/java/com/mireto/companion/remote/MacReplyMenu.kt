package com.mireto.companion.remote

import kotlin.Pair

/** Owns the Mac reply menu: its order and its enabled gates. */
object MacReplyMenu {
    enum class Item { COPY, ASK_AI, SELECT_TEXT, READ_ALOUD, STOP_READING, SHARE, FORK }

    /** Menu items with their enabled state; empty when the turn has no finished answer. */
    fun items(
        turn: RemoteTurn?,
        hub: Boolean,
        running: Boolean,
        speaking: Boolean,
        text: String = turn?.let { RemoteTurn.answerText(it) }.orEmpty(),
    ): List<Pair<Item, Boolean>> {
        // Live turns and turns without answer text get no menu at all.
        if (turn == null || turn.isLive || text.isEmpty()) return emptyList()
        return buildList {
            add(Item.COPY to true)
            add(Item.ASK_AI to true)
            add(Item.SELECT_TEXT to true)
            // Read and stop share one slot, so the order stays stable while speech toggles.
            add(if (speaking) Item.STOP_READING to true else Item.READ_ALOUD to true)
            add(Item.SHARE to true)
            // Fork appears only with an anchor outside the hub, and stays disabled while a run is
            // active.
            if (RemoteSession.forkAnchor(turn) != null && !hub) add(Item.FORK to !running)
        }
    }
}
