package com.mireto.companion.data

/** An attachment together with its loaded bytes and optional text. */
data class PreparedAttachment(
    val attachment: Attachment,
    val data: ByteArray,
    val text: String? = null,
)
