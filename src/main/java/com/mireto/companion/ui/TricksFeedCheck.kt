package com.mireto.companion.ui

import com.mireto.companion.voice.live.PuppyFeed

/**
 * Checks whether the feed has the given trick ([PuppyFeed.has]), for the pet
 * menu's tricks.
 */
internal class TricksFeedCheck(private val feed: PuppyFeed) : (String) -> Boolean {
    /**
     * Same check as ThankFeedCheck; every call goes straight to the feed, uncached.
     */
    override fun invoke(trick: String): Boolean = feed.has(trick)
}
