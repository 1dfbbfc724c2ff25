package com.mireto.companion.voice.live

/**
 * The transcript pair the HUD card shows: the user's sentence and the
 * assistant's reply. It always renders the most recently STARTED utterance of
 * each role; an assistant utterance is not shown before the user utterance that
 * answers it has started, so the pair stays one conversation turn and the
 * previous turn's reply cannot leak into the card.
 */
data class LiveHUDCaptions(
    val user: String = "",
    val assistant: String = "",
    private val userId: String = "",
    private val userStart: Double = Double.NEGATIVE_INFINITY,
    private val assistantId: String = "",
    private val assistantStart: Double = Double.NEGATIVE_INFINITY,
) {
    val isEmpty: Boolean get() = user.isEmpty() && assistant.isEmpty()

    fun update(role: LiveRole, id: String, text: String, start: Double): LiveHUDCaptions {
        // Collapses whitespace runs and trims the ends; e.g. "  hi\n there " becomes "hi there".
        val line = WHITESPACE.split(text).filter { it.isNotEmpty() }.joinToString(" ")
        when (role) {
            LiveRole.user -> {
                // The same id refreshes text in place, whatever its start.
                if (id == userId) return copy(user = line)
                // A new id that started before the current user turn is ignored.
                if (start >= userStart) {
                    // A new user turn clears a reply that belongs to an earlier one.
                    val reply = if (assistantStart < start) "" else assistant
                    return copy(user = line, assistant = reply, userId = id, userStart = start)
                }
            }
            LiveRole.assistant -> {
                when {
                    // A new reply is shown only if it started no earlier than the current user
                    // turn.
                    id != assistantId ->
                        if (start >= userStart) {
                            return copy(assistant = line, assistantId = id, assistantStart = start)
                        }
                    // The same reply id updates only while it still belongs to the current user
                    // turn.
                    assistantStart >= userStart -> return copy(assistant = line)
                }
            }
        }
        // Rejected updates leave the captions unchanged.
        return this
    }

    companion object {
        private val WHITESPACE = "\\s+".toRegex()

        /**
         * Caps transcript text to its last [limit] characters, preferring to cut at
         * a space near the start of that tail.
         */
        fun tail(line: String, limit: Int): String {
            // The UTF-16 length check skips splitting for short lines; the split count is checked
            // again below.
            if (limit <= 0 || line.length <= limit) return line
            val scalars = characters(line)
            if (scalars.size <= limit) return line
            val start = scalars.size - limit
            val boundary = (start until scalars.size).firstOrNull { scalars[it].isBlank() }
            // Cuts after a blank only if it lies within 16 characters of the tail start; e.g. a
            // blank at offset 5 drops 6 characters.
            val skip = boundary?.takeIf { it - start < 16 }?.let { it + 1 } ?: start
            return "…" + scalars.subList(skip, scalars.size).joinToString("")
        }

        /**
         * Trims [line] from the front in whole multiples of `step` once it exceeds
         * `keep` characters, so its head changes only once per `step`.
         */
        fun scrollback(line: String, keep: Int, step: Int): String {
            if (keep <= 0 || step <= 0 || line.length <= keep) return line
            val scalars = characters(line)
            if (scalars.size <= keep) return line
            // Rounds the cut up to a multiple of step; e.g. 130 characters, keep 100, step 20:
            // (30+19)/20*20 = 40, leaving 90.
            val start = (scalars.size - keep + step - 1) / step * step
            return "…" + scalars.drop(start).joinToString("")
        }
    }
}
