package com.mireto.companion.ui

import com.mireto.companion.voice.live.PuppyFeed

/** Reference to [PuppyFeed.has]: asks the feed whether it carries the given name. */
private class FeedHasCheck(private val receiver: PuppyFeed) : (String) -> Boolean {
    /**
     * The feed is asked on every call, not once when this object is built.
     */
    override fun invoke(name: String): Boolean = receiver.has(name)
}
