/*
 * Downloads a protected file with a bearer token and either streams it to a caller's sink or
 * collects it into a byte array. data wraps fetch with an in-memory buffer. fetch checks the URL
 * against the gateway and builds a GET or JSON POST. It then runs the request on a per-call copy
 * of a client with redirects, caching and cookies off. The OkHttp callback reads the body in 64
 * KiB chunks, enforcing the limit, and settles a deferred that the suspending caller awaits.
 */
package com.mireto.companion.data

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** Streams the signed download URL. Refuses redirects (URL rules are enforced
 *  per request), bypasses HTTP cache/cookies, rejects non-200 and any body
 *  larger than the signed size. */
class AvatarTransport(
    val gateway: AvatarGateway,
    client: OkHttpClient = shared,
) {
    /**
     * Derived once from the supplied client, so every call inherits these restrictions; fetch
     * layers its timeouts on top.
     */
    private val client: OkHttpClient =
        client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .cache(null)
            .cookieJar(CookieJar.NO_COOKIES)
            .build()

    /** Collects the whole body into a byte array. */
    suspend fun data(
        url: HttpUrl,
        token: String,
        limit: Long,
        timeoutSeconds: Long = 60,
        post: ByteArray? = null,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        // The chunk is copied at once, which matters because fetch reuses one buffer across reads.
        fetch(url, token, limit, timeoutSeconds, post) { buf, n -> out.write(buf, 0, n) }
        return out.toByteArray()
    }

    suspend fun fetch(
        url: HttpUrl,
        token: String,
        limit: Long,
        timeoutSeconds: Long = 60,
        post: ByteArray? = null,
        sink: (ByteArray, Int) -> Unit,
    ) {
        // This check runs before the request is built, so a URL the gateway does not own never
        // receives the token.
        if (!gateway.owns(url)) {
            throw AvatarDownloadError("Protected downloads are not configured for this build.")
        }
        val request =
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("User-Agent", gateway.userAgent)
                .header("Cache-Control", "no-cache")
                .apply {
                    // With no body the builder stays a GET; any non-null body, even an empty one,
                    // makes it a JSON POST.
                    if (post != null) this.post(
                        post.toRequestBody("application/json".toMediaType()),
                    )
                }
                .build()
        // Each call gets its own connect, read and write timeouts while keeping the base client's
        // other settings.
        val timed =
            client.newBuilder()
                .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build()
        val call = timed.newCall(request)
        val done = CompletableDeferred<Unit>()
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                done.completeExceptionally(e)
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // Redirect statuses land here too, since redirects are not followed.
                        if (it.code != 200) {
                            throw AvatarDownloadError(
                                if (it.code == 429) "The download service has reached its safe daily limit. Please try tomorrow."
                                else "Avatar download failed (HTTP ${it.code}).",
                            )
                        }
                        val src = it.body?.byteStream() ?: throw EOFException()
                        val buf = ByteArray(65536)
                        var total = 0L
                        while (true) {
                            val n = src.read(buf)
                            if (n < 0) break
                            total += n
                            // The check comes before sink, so bytes past limit are never
                            // delivered: with limit 100, two 64-byte reads give 128 and throw.
                            if (total > limit) throw AvatarDownloadError("Download is larger than its signed size.")
                            sink(buf, n)
                        }
                    }
                    // Any error, including one thrown by sink, goes to the deferred rather than
                    // escaping the callback thread.
                    done.complete(Unit)
                } catch (error: Throwable) {
                    done.completeExceptionally(error)
                }
            }
        })
        try {
            done.await()
        } catch (cancelled: CancellationException) {
            call.cancel()
            // Waiting without cancellation lets the callback settle, so sink is not called after
            // fetch returns; that outcome is discarded.
            withContext(NonCancellable) {
                runCatching { done.await() }
            }
            throw cancelled
        }
    }

    companion object {
        val shared by lazy { OkHttpClient() }
    }
}
