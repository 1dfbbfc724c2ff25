package com.mireto.companion.ui

/** Actions behind the staging row's "+". Camera is offered only when the
 *  device has one. */
class DraftPickers(
    val hasCamera: Boolean,
    val camera: () -> Unit,
    val photos: () -> Unit,
    val files: () -> Unit,
)
