package com.mireto.companion.remote

/** One permission mode a chat can run under. */
data class PermissionOption(
    val value: String,
    val title: String,
    val description: String? = null,
)
