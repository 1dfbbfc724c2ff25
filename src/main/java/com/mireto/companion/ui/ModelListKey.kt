/*
 * Index-based key lookup that applies the key function to the item at that index.
 */
package com.mireto.companion.ui

import com.mireto.companion.data.ModelSheetRows

internal class ModelListKey(
    private val key: (ModelSheetRows.Item) -> Any,
    private val items: List<ModelSheetRows.Item>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
