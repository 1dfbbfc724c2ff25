/*
 * Cuts mono float audio into slices of up to SLICE_FRAMES 16-bit little-endian frames. Each slice
 * is timed on the pacing clock by its offset from playAt. Slices whose bytes are all zero are
 * dropped.
 */
package com.mireto.companion.voice

import kotlin.math.max
import kotlin.math.min

/**
 * Converts float PCM into 16-bit slices placed on the pacing clock.
 */
object SpeechSamples {
    const val RATE = 24_000
    /** Frames per slice. */
    const val SLICE_FRAMES = 4_800

    fun slices(samples: FloatArray, playAt: Double, epoch: String): List<SpeechSlice> {
        val out = mutableListOf<SpeechSlice>()
        var offset = 0
        while (offset < samples.size) {
            val end = minOf(samples.size, offset + SLICE_FRAMES)
            val pcm = ByteArray((end - offset) * 2)
            for (i in 0 until (end - offset)) {
                val left = pcm16(samples[offset + i])
                val pos = i * 2
                pcm[pos] = (left.toInt() and 0xff).toByte()
                pcm[pos + 1] = (left.toInt() shr 8 and 0xff).toByte()
            }
            // Silent slices are dropped.
            if (hasSignal(pcm)) {
                // The start is playAt plus elapsed frames over RATE, so the second slice starts
                // 4800 / 24000 = 0.2 s later.
                out += SpeechSlice(pcm, playAt + offset.toDouble() / RATE, epoch)
            }
            offset = end
        }
        return out
    }

    @Suppress("MagicNumber")
    fun pcm16(sample: Float): Short {
        // NaN becomes silence and values beyond ±1 are clipped; 0.5 maps to 16383 after
        // truncation.
        val clamped = if (sample.isNaN()) 0f else max(-1f, min(1f, sample))
        return (clamped * Short.MAX_VALUE).toInt().toShort()
    }

    @Suppress("NestedBlockDepth")
    fun hasSignal(pcm: ByteArray): Boolean {
        if (pcm.isEmpty() || pcm.size % 2 != 0) return false
        for (byte in pcm) if (byte != 0.toByte()) return true
        return false
    }
}
