package com.mireto.companion.voice.live

/** A captioned utterance with its time span. */
data class LiveCaptionRow(
    val id: String,
    val role: LiveRole,
    val text: String,
    val start: Double,
    val end: Double,
)
