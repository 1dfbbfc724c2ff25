package com.mireto.companion.voice.live

/**
 * Monotonic clock for timestamps, in seconds. A pure JVM helper, usable off the
 * main thread; it never jumps backward.
 */
object LiveClock {
    /**
     * Nanoseconds scaled to seconds; e.g. 1,500,000,000 ns reads 1.5.
     */
    @JvmStatic
    fun uptime(): Double = System.nanoTime() / 1e9
}
