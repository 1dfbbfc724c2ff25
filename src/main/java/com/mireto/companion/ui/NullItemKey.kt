package com.mireto.companion.ui

/** A key function that always returns null for lazy grid items. */
object NullItemKey : (Any?) -> Any? {
    /**
     * A null key makes the lazy grid fall back to position-based keys.
     */
    override fun invoke(item: Any?): Any? = null
}
