package com.mireto.companion.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Runs the call without blocking the coroutine. Cancelling the coroutine cancels the call; a
 * response that arrives after that is closed.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation { cancel() }
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            continuation.resume(response) { _, _, _ -> response.close() }
        }
    })
}

@JvmName("awaitCall")
suspend fun await(call: Call): Response = call.await()

/**
 * The status and whole body of the call, finished within [timeoutMs]. A body longer than
 * [maxBytes] fails with an IOException instead of being read into memory.
 */
suspend fun Call.readBytes(maxBytes: Int, timeoutMs: Long): Pair<Int, ByteArray> {
    timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
    return await().use { response ->
        withContext(Dispatchers.IO) {
            val source = response.body?.source() ?: return@withContext response.code to ByteArray(0)
            if (source.request(maxBytes + 1L)) throw IOException("The reply is larger than $maxBytes bytes.")
            response.code to source.buffer.readByteArray()
        }
    }
}

@JvmName("readCallBytes")
suspend fun readBytes(call: Call, maxBytes: Int, timeoutMs: Long): Pair<Int, ByteArray> =
    call.readBytes(maxBytes, timeoutMs)
