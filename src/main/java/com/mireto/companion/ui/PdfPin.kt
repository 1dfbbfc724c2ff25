package com.mireto.companion.ui

/**
 * A reading position in a PDF: the [page] index plus [fraction] and [along]
 * within that page.
 */
internal class PdfPin(val page: Int, val fraction: Float, val along: Float)
