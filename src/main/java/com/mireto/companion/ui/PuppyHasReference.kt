/*
 * Wraps a given PuppyFeed as a (String) -> Boolean that forwards each key to has.
 */
package com.mireto.companion.ui

import com.mireto.companion.voice.live.PuppyFeed

/** Bound reference to [PuppyFeed.has]. */
private class PuppyHasReference(private val feed: PuppyFeed) : (String) -> Boolean {
    override fun invoke(key: String): Boolean =
        feed.has(key)
}
