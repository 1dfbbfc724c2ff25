package com.mireto.companion.data

/**
 * One model entry with its capability flags; the flags default to all-true.
 */
data class ModelInfo(
    val id: String,
    val title: String,
    val vision: Boolean = true,
    val pdf: Boolean = true,
    val toolUse: Boolean = true,
    val maxOutput: Int? = null,
)
