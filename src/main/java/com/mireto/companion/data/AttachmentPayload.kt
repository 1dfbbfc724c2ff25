package com.mireto.companion.data

/** What one attachment becomes in a request body. */
sealed interface AttachmentPayload {
    /** A picture, as standard Base64 of its bytes. */
    data class Image(val mimeType: String, val base64: String) : AttachmentPayload

    /** A PDF sent as a file, as standard Base64 of its bytes. */
    data class Pdf(val name: String, val base64: String) : AttachmentPayload

    /** A file sent as its text. */
    data class Text(val name: String, val text: String) : AttachmentPayload

    /** A file the model can't read; only a notice naming it is sent. */
    data class Unavailable(val name: String) : AttachmentPayload
}
