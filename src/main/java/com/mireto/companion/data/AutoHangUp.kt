package com.mireto.companion.data

/** How the call's idle hang-up limit reads in a sentence. */
object AutoHangUp {
    /** Seconds as "30 seconds", "1 minute" or "5 minutes"; whole minutes read as minutes. */
    fun describe(seconds: Double): String {
        val whole = Math.round(seconds).coerceAtLeast(1L)
        if (whole % 60 != 0L) return if (whole == 1L) "1 second" else "$whole seconds"
        val minutes = whole / 60
        return if (minutes == 1L) "1 minute" else "$minutes minutes"
    }
}
