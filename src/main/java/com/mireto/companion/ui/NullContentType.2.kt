package com.mireto.companion.ui

// Default content type of the strip's items: none.
internal object NullContentType : (Any) -> Nothing? {
    /**
     * Every item shares one content type, so any slot can be reused.
     */
    override fun invoke(v: Any): Nothing? = null
}
