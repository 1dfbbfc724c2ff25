package com.mireto.companion.protocol

import java.io.IOException

// `stop` marks a failure that must not be retried with this credential: a signed-out
// companion, a kill switch, a refused upgrade, a replaced connection, or a removed pairing.
// Failures without `stop` stay retryable.
class RelayFailure(
    message: String,
    val httpStatus: Int? = null,
    val closeCode: Int? = null,
    val stop: StopKind? = null,
) : IOException(message) {
    val permanent: Boolean get() = stop != null
    val pairingRemoved: Boolean get() = stop == StopKind.Removed

    // A 429 asks for at least 30 seconds before the next attempt.
    val retryMinimumMillis: Long get() = if (httpStatus == 429) 30_000L else 0L

    companion object {
        /**
         * A status below 500 other than 429 stops, and 444 and 403 must be checked before that
         * general case. Any HTTP status is decided here, so a 5xx or a 429 stays retryable even
         * with a stop close code.
         */
        fun stop(httpStatus: Int?, closeCode: Int?): StopKind? = when {
            httpStatus != null && httpStatus == 444 -> StopKind.SignedOut
            httpStatus != null && httpStatus == 403 -> StopKind.KillSwitch
            httpStatus != null && httpStatus != 429 && httpStatus < 500 -> StopKind.Refused(httpStatus)
            httpStatus != null -> null
            closeCode == 4003 -> StopKind.KillSwitch
            closeCode == 4008 -> StopKind.Replaced
            // Close codes 4009 and 4011 both mark a removed pairing.
            closeCode == 4009 || closeCode == 4011 -> StopKind.Removed
            else -> null
        }
    }
}
