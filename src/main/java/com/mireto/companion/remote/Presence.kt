package com.mireto.companion.remote

/**
 * How a Mac shows on this phone: Online, Offline, Blocked or Connecting.
 */
enum class Presence(val label: String) {
    ONLINE("Online"),
    OFFLINE("Offline"),
    BLOCKED("Blocked"),
    CONNECTING("Connecting…"),
    ;

    /**
     * Matching is exact and case-sensitive; "Connecting…" uses the single ellipsis character, so
     * three dots would map to OFFLINE.
     */
    companion object {
        /**
         * Maps a Mac status string to its presence. Unknown strings fall back to OFFLINE.
         */
        fun of(macStatus: String): Presence = when (macStatus) {
            "Online" -> ONLINE
            "Connecting…" -> CONNECTING
            "Reconnecting…" -> CONNECTING
            "Blocked" -> BLOCKED
            "Preview" -> ONLINE
            else -> OFFLINE
        }
    }
}
