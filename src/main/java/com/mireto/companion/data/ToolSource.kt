package com.mireto.companion.data

/** A source a tool cited. */
data class ToolSource(val title: String, val url: String, val page: Int? = null)
