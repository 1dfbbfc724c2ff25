/*
 * Wraps a receiver as a String predicate; each call casts it to PuppyFeed and returns has(key).
 */
package com.mireto.companion.ui

import com.mireto.companion.voice.live.PuppyFeed

// Bound reference to PuppyFeed.has.
internal class PuppyHasRef(private val receiver: Any) : (String) -> Boolean {
    override fun invoke(key: String): Boolean =
        (receiver as PuppyFeed).has(key)
}
