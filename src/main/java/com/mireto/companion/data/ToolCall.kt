package com.mireto.companion.data

/**
 * A tool's name, its arguments, and the id of the call.
 *
 * [meta] is opaque provider metadata, passed through unchanged.
 */
data class ToolCall(val id: String, val name: String, val arguments: String, val meta: String? = null)
