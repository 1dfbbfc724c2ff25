/*
 * Builds each item's key by passing its index and item to key.
 */
package com.mireto.companion.ui

class TextPageKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) {
    operator fun invoke(i: Int): Any? {
        return key(i, items[i])
    }
}
