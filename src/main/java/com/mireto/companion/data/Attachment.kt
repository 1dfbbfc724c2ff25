package com.mireto.companion.data

/**
 * A file sent with a message, kept under [id] beside its chat. [kind] is "image", "pdf" or
 * "text"; [pageCount] is known only for PDFs whose pages were counted.
 */
data class Attachment(
    val id: String,
    val kind: String,
    val name: String,
    val mimeType: String,
    val byteCount: Int,
    val pageCount: Int? = null,
)
