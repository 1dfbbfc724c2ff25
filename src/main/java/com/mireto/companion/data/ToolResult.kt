package com.mireto.companion.data

/**
 * sources and imageIds default to empty; errorKind stays null unless given.
 */
data class ToolResult(
    val callId: String,
    val name: String,
    val content: String,
    val isError: Boolean = false,
    val sources: List<ToolSource> = emptyList(),
    val imageIds: List<String> = emptyList(),
    /** The kind of error, if one is known. */
    val errorKind: String? = null,
)
