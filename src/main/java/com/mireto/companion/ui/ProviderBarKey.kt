/*
 * Index-based key lookup for provider bar sources, applying the key function to the indexed
 * source.
 */
package com.mireto.companion.ui

import com.mireto.companion.data.ModelSheetRows

private class ProviderBarKey(
    private val key: (ModelSheetRows.Source) -> Any,
    private val items: List<ModelSheetRows.Source>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
