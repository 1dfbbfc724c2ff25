package com.mireto.companion.protocol

import java.io.ByteArrayOutputStream
import kotlinx.coroutines.channels.ReceiveChannel

/** A companion response carrying the status, headers, body stream, and a [cancel] that ends
 * the stream early. */
data class CompanionResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ReceiveChannel<ByteArray>,
    val cancel: () -> Unit,
) {
    /** Collect the whole body, capped at [limit]. When the body exceeds [limit], throw
     * [MacResponseTooLarge]. The stream is cancelled after success, overflow, or error. */
    @Throws(MacResponseTooLarge::class)
    suspend fun data(limit: Int = 32 * 1024 * 1024): ByteArray {
        val buffer = ByteArrayOutputStream()
        return try {
            for (chunk in body) {
                // The sum is taken in Long so it cannot overflow Int. With limit 10, 8 buffered
                // bytes and a 3-byte chunk, it throws; reaching exactly 10 is allowed.
                if (buffer.size().toLong() + chunk.size > limit) {
                    throw MacResponseTooLarge()
                }
                buffer.write(chunk)
            }
            buffer.toByteArray()
        } finally {
            // This runs on success, overflow and any other error.
            cancel()
        }
    }
}
