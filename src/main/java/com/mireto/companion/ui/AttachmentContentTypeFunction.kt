package com.mireto.companion.ui

import com.mireto.companion.data.Attachment

// Maps an item index to the content type of the attachment at that index.
internal class AttachmentContentTypeFunction(
    private val contentType: (Attachment) -> Any?,
    private val items: List<Attachment>,
) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup: out of range throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
