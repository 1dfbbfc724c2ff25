package com.mireto.companion.ui

/**
 * A selectable image option with its id, title and a one-line detail.
 */
internal data class ImageOption(
    val id: String,
    val title: String,
    val detail: String,
)
