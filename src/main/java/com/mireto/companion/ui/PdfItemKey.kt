/*
 * Adapts a two-argument key function to an index-only lookup; out-of-range indices throw.
 */
package com.mireto.companion.ui

// 按索引取出列表项并交给 key 函数生成条目键。
class PdfItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
