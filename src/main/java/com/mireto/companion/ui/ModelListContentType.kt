/*
 * Turns a per-item content-type function into an index-based lookup over one fixed item list.
 */
package com.mireto.companion.ui

import com.mireto.companion.data.ModelSheetRows

internal class ModelListContentType(
    private val contentType: (ModelSheetRows.Item) -> Any?,
    private val items: List<ModelSheetRows.Item>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
