package com.mireto.companion.voice.live

/**
 * The words the user is speaking right now, which may arrive in several items: it is
 * kept across one stretch of speech and let go once the model has answered it.
 */
class LiveRequestText {
    private val words = mutableListOf<Pair<String, Double>>()
    private var row: Pair<String, Double>? = null

    val text: String get() = words.joinToString("") { it.first }

    fun append(
        delta: String,
        time: Double,
        id: String,
        start: Double,
        captions: LiveCaptions,
        waiting: Boolean
    ) {
        // A delta whose row starts earlier than the current one is appended without changing the
        // row.
        if (id != row?.first && start >= (row?.second ?: Double.NEGATIVE_INFINITY)) {
            // A new row after a replied one drops the words before it, unless waiting.
            val last = row
            // While waiting, earlier words are kept even after a reply, so they join the next
            // request.
            if (last != null && !waiting && captions.replied(last.first, id)) {
                // Only words stamped before the new row's start are dropped. Words at or after it
                // stay.
                words.removeAll { it.second < start }
            }
            row = id to start
        }
        words += delta to time
    }

    /** Returns the collected request and starts over. */
    fun take(): String {
        val request = text
        words.clear()
        row = null
        return request
    }
}
