package com.mireto.companion.stubs

import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

/** Sound helpers the voice stand-ins share: reading s16le PCM and making audio to send back. */
object Audio {
    /**
     * For each [window]-sample stretch of little-endian 16-bit [pcm], whether it holds sound
     * (a root mean square above about −36 dBFS) rather than quiet.
     */
    fun loudWindows(pcm: ByteArray, window: Int): BooleanArray {
        val samples = pcm.size / 2
        return BooleanArray((samples + window - 1) / window) { w ->
            var sum = 0.0
            val end = minOf(samples, (w + 1) * window)
            for (i in w * window until end) {
                val sample = ((pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)).toShort().toDouble()
                sum += sample * sample
            }
            sqrt(sum / (end - w * window)) > 500
        }
    }

    /** [seconds] of a soft 220 Hz tone as mono s16le PCM at [rate]. */
    fun tone(seconds: Double, rate: Int): ByteArray {
        val count = (seconds * rate).toInt()
        val out = ByteArray(count * 2)
        for (i in 0 until count) {
            val sample = (6_000 * sin(2 * PI * 220 * i / rate)).toInt()
            out[2 * i] = sample.toByte()
            out[2 * i + 1] = (sample shr 8).toByte()
        }
        return out
    }

    /**
     * [seconds] of silence as MP3: MPEG-2 Layer III frames at 24 kHz, 128 kbit/s, mono, each
     * 24 ms with empty side info, which players decode as silence.
     */
    fun silentMp3(seconds: Double): ByteArray {
        val frames = maxOf(1, (seconds / 0.024).toInt())
        val frame = ByteArray(384).apply {
            this[0] = 0xFF.toByte(); this[1] = 0xF3.toByte(); this[2] = 0xC4.toByte(); this[3] = 0xC0.toByte()
        }
        return ByteArrayOutputStream().apply { repeat(frames) { write(frame) } }.toByteArray()
    }

    /** How long reading [text] aloud takes: about 15 characters a second, at least half a second. */
    fun spokenSeconds(text: String): Double = maxOf(0.5, text.length / 15.0)
}
