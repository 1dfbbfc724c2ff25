/*
 * Index-based content-type lookup for provider bar sources; an out-of-range index throws.
 */
package com.mireto.companion.ui

import com.mireto.companion.data.ModelSheetRows

private class ProviderBarContentType(
    private val contentType: (ModelSheetRows.Source) -> Any?,
    private val items: List<ModelSheetRows.Source>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
