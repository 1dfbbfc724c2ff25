package com.mireto.companion.voice.live

/**
 * Bridges realtime model audio positions to local playback time.
 * Positions count samples at 24 kHz.
 */
object LiveSpeech {
    /**
     * A start 48,000 samples past current plays 2.0 s after render; negative latency counts as 0.
     */
    fun playAt(
        render: Double,
        start: Long,
        current: Long,
        latency: Double,
    ): Double = render +
        (start - current).toDouble() / 24_000 +
        latency.coerceAtLeast(0.0)
}
