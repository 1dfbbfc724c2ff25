package com.mireto.companion.ui

/** Look up an item content type by index for the lazy grid. */
class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * Items sharing a content type let the grid reuse their compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
