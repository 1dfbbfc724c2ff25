package com.mireto.companion.ui

import com.mireto.companion.remote.Presence

/** What sits at the foot of a session opened against a Mac that can't carry one. */
enum class RemoteBanner(val title: String, val message: String, val warns: Boolean) {
    /** Not a fault: sends are held until the Mac is back. */
    OFFLINE(
        title = "%@ is offline",
        message = "You can read saved chats. Sending resumes when your Mac is back online.",
        warns = false,
    ),
    /** Shown as a warning: the Mac's device access is blocked. */
    BLOCKED(
        title = "%@ can't start chats",
        message = "Device access for this Mac is blocked on your Mireto account. " +
            "Open Mireto on the Mac to fix it.",
        warns = true,
    );

    companion object {
        /**
         * Only OFFLINE and BLOCKED map to a banner. Any other presence gives null, so no banner
         * shows. Titles keep their %@ placeholder for the caller to replace.
         */
        fun of(presence: Presence): RemoteBanner? = when (presence) {
            Presence.OFFLINE -> OFFLINE
            Presence.BLOCKED -> BLOCKED
            else -> null
        }
    }
}
