/*
 * Adapts a per-item content-type function to index lookups; an out-of-range index throws.
 */
package com.mireto.companion.ui

class ItemContentTypeMapper(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
