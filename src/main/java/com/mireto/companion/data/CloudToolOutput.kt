package com.mireto.companion.data

/**
 * A tool's [result] plus optional image bytes that go with it, keyed by
 * string.
 */
data class CloudToolOutput(
    val result: ToolResult,
    val images: Map<String, ByteArray> = emptyMap(),
)
