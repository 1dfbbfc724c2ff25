package com.mireto.companion.voice

/** One pacing unit: raw 16-bit little-endian mono PCM at 24kHz. */
class SpeechSlice(
    val pcm: ByteArray,
    /** Seconds on the pacing clock. */
    val playAt: Double,
    val epoch: String,
) {
    /**
     * Two bytes per frame, so 9,600 bytes last 0.2 s.
     */
    val duration: Double
        get() = (pcm.size / 2).toDouble() / SpeechSamples.RATE
}
