package com.mireto.companion.voice.live

/**
 * What a Realtime turn hands to the assistant: whether it was cancelled, its
 * control value and its text.
 */
data class LiveHandOff(val cancelled: Boolean, val control: String, val text: String)
