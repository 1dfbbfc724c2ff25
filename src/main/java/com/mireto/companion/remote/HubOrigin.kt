package com.mireto.companion.remote

/**
 * Which chat a row came from, so the phone can say "From <chat>" and open that
 * chat's thread.
 *
 * [line] shapes the pill: a voice row reads as "Spoken: …" and does NOT open a
 * chat, so its label is the call's title and the pill is the spoken line; a
 * chat row reads as "From <chat>" with an "open" affordance.
 */
data class HubOrigin(
    /** The chat's id. */
    val hubId: String,
    /** The verbatim spoken line, for voice rows. */
    val spoken: String? = null,
    /** How the row arrived; "voice" marks a spoken row. */
    val via: String? = null,
    /** The thread's title; a voice row's label is the call's name. */
    val hubTitle: String? = null,
) {
    /** The pill's content — where the row came from. */
    val line: Line
        get() {
            val title = (hubTitle ?: "").trim()
            // Trimmed so a title of only spaces counts as empty and takes the fallback label.
            val speech = (spoken ?: "")
                .split(Regex("[\\s\\p{Z}\\u0085]+"))
                .filter { it.isNotEmpty() }
                .joinToString(" ")
            // A voice line: quote what was said; the quote itself does not open the call.
            if (via == "voice" && speech.isNotEmpty()) {
                return Line(
                    lead = "Spoken:",
                    quote = MacTaskHub.clipLine(speech, 160),
                    quoteOpens = false,
                    linkLabel = title.ifEmpty { "Open the call" },
                )
            }
            // A chat row: name the chat, offer to open it.
            return Line(
                lead = "From",
                quote = title.ifEmpty { "another chat" },
                quoteOpens = true,
            )
        }

    /**
     * quoteOpens is true only for chat rows; linkLabel is set only for voice rows.
     */
    data class Line(
        val lead: String,
        val quote: String,
        val quoteOpens: Boolean,
        /** Label for the linked call, or null when there is none. */
        val linkLabel: String? = null,
    )
}
