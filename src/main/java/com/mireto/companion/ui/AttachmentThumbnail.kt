package com.mireto.companion.ui

import android.graphics.Bitmap
import com.mireto.companion.data.Attachment

// Loads the attachment's bytes and decodes a thumbnail with the given edge. Missing bytes or any
// failure yields null.
internal suspend fun loadAttachmentThumbnail(
    load: suspend (Attachment) -> ByteArray?,
    attachment: Attachment,
    edge: Int,
): Bitmap? = runCatching {
    // Decoding errors are caught too, so a corrupt file just shows no thumbnail.
    load(attachment)?.let { AttachmentCards.thumbnail(it, edge) }
}.getOrNull()
