package com.mireto.companion.ui

import com.mireto.companion.voice.live.PuppyFeed

/** Reference to [PuppyFeed.has]: asks the feed whether it carries the given name. */
private class PokeWakeHasCheck(private val receiver: PuppyFeed) : (String) -> Boolean {
    override fun invoke(name: String): Boolean = receiver.has(name)
}
