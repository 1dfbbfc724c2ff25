/*
 * Reads items[index] first, so an out-of-range index still throws.
 */
package com.mireto.companion.ui

// 所有条目的内容类型均为 null。
class PdfItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
