package com.mireto.companion.protocol

import kotlin.random.Random

// Exponential backoff with jitter (1s doubling to a 60s ceiling, scaled by 0.8 to 1.2).
object ReconnectPolicy {
    // A session that stays open at least this long counts as healthy.
    const val healthyAfterMillis = 10_000L

    fun delayMillis(attempt: Int, minimumMillis: Long = 0L, random: Double = Random.Default.nextDouble()): Long {
        // Attempt 3 gives 4s and attempt 7 would give 64s, capped at 60s. Attempts of zero or
        // below give 1s.
        val capped = minOf(60_000L, (1L shl (attempt - 1).coerceIn(0, 16)) * 1000L)
        val jittered = capped * (random.coerceIn(0.0, 1.0) * 0.4 + 0.8)
        return maxOf(minimumMillis, jittered.toLong())
    }
}
