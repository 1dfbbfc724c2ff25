/*
 * Holds a typed URL, with an optional title and description that default to null.
 */
package com.mireto.companion.remote

data class HubDeliverable(
    val type: String,
    val url: String,
    val title: String? = null,
    val description: String? = null,
)
