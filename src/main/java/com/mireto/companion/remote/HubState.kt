package com.mireto.companion.remote

/**
 * The Hub's state as the Mac reports it via {@code hubState} events.
 */
data class HubState(
    val hub: Hub? = null,
    val tasks: List<HubTask> = emptyList(),
    val onThisMac: List<HubOtherChat> = emptyList(),
    val running: Int = 0,
    val cap: Int = 6,
    val focusTaskId: String? = null,
) {
    /**
     * Only id is required; commandKey and window fall back to empty strings, lastCallAt to null.
     */
    data class Hub(
        val id: String,
        val commandKey: String = "",
        val window: String = "",
        /// Epoch seconds.
        val lastCallAt: Double? = null,
    )
}
