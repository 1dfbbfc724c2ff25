package com.mireto.companion.ui

import com.mireto.companion.voice.live.PuppyFeed

/**
 * Checks whether the feed has the given trick ([PuppyFeed.has]).
 */
internal class ThankFeedCheck(private val feed: PuppyFeed) : (String) -> Boolean {
    /**
     * The feed is asked on every call; nothing is cached here.
     */
    override fun invoke(trick: String): Boolean = feed.has(trick)
}
