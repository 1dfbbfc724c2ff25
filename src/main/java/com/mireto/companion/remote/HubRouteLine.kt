/*
 * Holds one dispatch-banner line as plain data: an icon and a tone from fixed enums, a required
 * lead text, and an optional title, tail and openId.
 */
package com.mireto.companion.remote

/**
 * One rendered line of the dispatch banner.
 */
data class HubRouteLine(
    val icon: Icon,
    val lead: String,
    val title: String? = null,
    val tail: String? = null,
    val tone: Tone = Tone.MUTED,
    val openId: String? = null,
) {
    enum class Icon {
        NEW,
        ADD,
        LOOK,
        STOP,
        ANSWER,
        ALERT,
    }

    /**
     * Lines built without a tone get MUTED by default.
     */
    enum class Tone {
        MUTED,
        WARNING,
        ERROR,
    }
}
