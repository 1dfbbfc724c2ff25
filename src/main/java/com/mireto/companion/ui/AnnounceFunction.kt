package com.mireto.companion.ui

/** Forwards each text to [Announcer.announce] as a single-String callback. */
internal class AnnounceFunction(private val announcer: Announcer) : (String) -> Unit {
    /**
     * Passes text through unchanged, so an Announcer can serve wherever a String callback is
     * expected.
     */
    override fun invoke(text: String) {
        announcer.announce(text)
    }
}
