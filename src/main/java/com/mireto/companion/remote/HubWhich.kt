package com.mireto.companion.remote

/**
 * A prompt offering options to choose from.
 * @property requestId Identifies the prompt when answering it.
 */
data class HubWhich(
    val requestId: String,
    val text: String,
    val options: List<Option>,
    val disabled: Boolean,
) {
    /**
     * Each option groups its own choices under a session id and a title.
     */
    data class Option(
        val sessionId: String,
        val title: String,
        val choices: List<HubChoice>,
    )
}
