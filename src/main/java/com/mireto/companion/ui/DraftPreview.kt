package com.mireto.companion.ui

import com.mireto.companion.data.Attachment
import com.mireto.companion.remote.RemoteMedia
import java.io.File

/** Preview of the staged (not yet sent) draft: images open in the in-app
 *  viewer, everything else opens as a file on the phone. */
class DraftPreview(
    val media: MediaUi,
    private val cacheDir: File,
) {
    // Opening the preview surrenders the composer field's focus; whether the
    // field had it is latched on open().
    // Both wired after the composer field exists.
    internal var refocus = false
    internal var typing: () -> Boolean = { false }
    internal var unfocus: () -> Unit = {}

    fun open(attachment: Attachment, all: List<Attachment>) {
        // Latched before unfocus(), which would otherwise make typing() report false.
        refocus = typing()
        unfocus()
        if (attachment.kind != "image") {
            media.openPhoneFile(attachment, cacheDir)
            return
        }
        // The index is taken in the filtered list to match the list passed to the viewer; it is -1
        // when the attachment is not in all.
        val images = all.filter { it.kind == "image" }
        media.openImages(
            images.map { RemoteMedia.onPhone(it.id, it.name) },
            images.indexOfFirst { it.id == attachment.id },
        )
    }
}
