/*
 * Holds a selectable model's value, title, and vision and tool flags.
 */
package com.mireto.companion.remote

data class ModelOption(
    val value: String,
    val title: String,
    val vision: Boolean = false,
    val tools: Boolean = false,
)
