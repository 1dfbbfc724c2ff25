package com.mireto.companion.ui

import com.mireto.companion.data.Attachment

// Maps an item index to the key of the attachment at that index.
internal class AttachmentKeyFunction(
    private val key: (Attachment) -> Any,
    private val items: List<Attachment>,
) : (Int) -> Any {
    /**
     * Index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
