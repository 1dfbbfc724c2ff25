package com.mireto.companion.data

/** One styled run: [start] inclusive, [end] exclusive. */
data class InlineSpan(val start: Int, val end: Int, val style: InlineStyle)
