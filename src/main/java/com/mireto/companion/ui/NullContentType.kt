package com.mireto.companion.ui

// Default content type for lazy list items: no type.
object NullContentType : Function1<Any?, Any?> {
    /**
     * Every item gets null, so all items share one content type.
     */
    override fun invoke(it: Any?): Any? = null
}
