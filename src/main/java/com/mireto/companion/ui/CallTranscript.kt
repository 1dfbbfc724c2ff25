package com.mireto.companion.ui

import com.mireto.companion.data.PhoneTurn

/**
 * Finds where the shown part of a call transcript begins.
 */
object CallTranscript {

    /**
     * Index of the first turn whose user message or any reply has an id in [ids]; the turn count
     * when [ids] is empty or no turn matches.
     */
    fun start(turns: List<PhoneTurn>, ids: Set<String>): Int {
        if (ids.isEmpty()) return turns.size
        // A turn with no user message can still match through its replies.
        val boundary = turns.indexOfFirst { turn ->
            val alone = turn.user?.id?.let { it in ids } ?: false
            val among = turn.replies.any { it.id in ids }
            alone || among
        }
        // No match gives -1, mapped to the turn count, so nothing is shown.
        return boundary.takeIf { it >= 0 } ?: turns.size
    }
}
