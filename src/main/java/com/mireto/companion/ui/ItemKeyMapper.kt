/*
 * Adapts a per-item key function to index lookups over items.
 */
package com.mireto.companion.ui

class ItemKeyMapper(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
