package com.mireto.companion.voice.live

/** When a quiet stretch during delegated work is worth asking about. */
object LiveProgress {
    /** Seconds of quiet before asking after the work. */
    const val QUIET = 5.0

    /** Whether a quiet stretch has become worth one gentle question. */
    fun asks(working: Int, reading: Boolean, quietSince: Double, now: Double): Boolean =
        working > 0 && !reading && now - quietSince >= QUIET
}
