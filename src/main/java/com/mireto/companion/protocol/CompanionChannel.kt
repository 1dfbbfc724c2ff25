/*
 * Runs numbered request/response exchanges and chunked events over an encrypted relay pipe. Each
 * request lives in the pending map under an integer id. open registers the request, sends its
 * header and body chunks, then waits for the head, which handle completes when it decodes the
 * matching res_head frame. handle also routes res_body and res_end frames, answers pings and
 * reassembles event chunks for the event callback. open refuses requests until handle has accepted
 * a welcome frame. Every write is serialized on the writer lock, and after shutdown stores a
 * failure, each later write throws it.
 */
package com.mireto.companion.protocol

import com.mireto.companion.data.obj
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import org.json.JSONArray
import org.json.JSONObject

internal class CompanionChannel(
    private val cipher: ChannelCipher,
    private val transport: RelayPipe,
    private val event: (CompanionEvent) -> Unit
) {
    /**
     * Per-request state: head completes at most once, body buffers up to 64 chunks, and
     * headReceived rejects a duplicate res_head and drops body frames that arrive before the head.
     */
    private class Pending {
        val head = CompletableDeferred<CompanionResponse>()
        val body = Channel<ByteArray>(64)
        var headReceived = false
    }

    private val pending = ConcurrentHashMap<Int, Pending>()
    private val writer = Any()
    /**
     * Changed only under the writer lock, so ids are never reused within one channel.
     */
    private var nextId = 1
    @Volatile private var welcomed = false
    @Volatile private var failure: Throwable? = null
    /**
     * Hold the chunks of a single event while more chunks are expected.
     */
    private var eventName: String? = null
    private var eventBytes = ByteArrayOutputStream()

    fun hello() {
        write(
            obj(
                "type" to "hello",
                "protocol" to 1,
                "companionApi" to JSONArray().put(1),
                "app" to obj("version" to "1.1.0", "build" to "2")
            )
        )
    }

    fun subscribe(names: List<String>) =
        write(obj("type" to "subscribe", "events" to JSONArray(names.distinct())))

    private fun write(header: JSONObject, payload: ByteArray = ByteArray(0)) {
        synchronized(writer) {
            // Once shutdown has stored a failure, every write rethrows it.
            failure?.let { throw it }
            transport.binary(cipher.seal(Messages.encode(header, payload)))
        }
    }

    suspend fun open(
        path: String, body: ByteArray? = null, method: String = "POST",
        headers: Map<String, String> = mapOf("content-type" to "application/json"),
        query: Map<String, String>? = null
    ): CompanionResponse {
        require(path.startsWith('/') && !path.contains('#') && !path.contains('?'))
        val op = Pending()
        // Registering under the same lock that shutdown holds means either the failure is seen
        // here or shutdown finds this id and cancels it.
        val id = synchronized(writer) {
            failure?.let { throw it }
            if (!welcomed) throw MacConnectionLost("The Mac isn't connected.")
            val value = nextId
            // Stops before Int.MAX_VALUE, so the increment cannot overflow.
            check(value < Int.MAX_VALUE) { "Reconnect to the Mac." }
            nextId += 1
            pending[value] = op
            value
        }
        try {
            write(obj(
                "type" to "req", "id" to id, "method" to method, "path" to path,
                "headers" to JSONObject(headers.filterKeys { it.lowercase() in setOf("accept", "content-type") }),
                "body" to (body != null)
            ).also { request -> query?.let { request.put("query", JSONObject(it)) } })
            body?.let { bytes ->
                var offset = 0
                while (true) {
                    currentCoroutineContext().ensureActive()
                    // Stops sending once the request is gone, for example after res_end or a
                    // cancel.
                    if (pending[id] == null) break
                    // Chunks are 49152 bytes, so a 100000-byte body goes as 49152, 49152 and 1696
                    // with end true on the last; an empty body sends one empty chunk marked end.
                    val end = minOf(bytes.size, offset + 49152)
                    write(
                        obj("type" to "req_body", "id" to id, "end" to (end == bytes.size)),
                        bytes.copyOfRange(offset, end)
                    )
                    offset = end
                    if (end >= bytes.size) break
                    // Hold back further chunks while more than 1 MiB is still queued on the relay.
                    while (transport.queuedBytes > 1 shl 20 && pending[id] != null) {
                        currentCoroutineContext().ensureActive()
                        failure?.let { throw it }
                        delay(10)
                    }
                }
            }
            // Body bytes arrive later through the response's channel, not through this await.
            return op.head.await()
        } catch (error: Throwable) {
            // Any failure, including coroutine cancellation, removes the request and tells the Mac
            // before rethrowing.
            cancel(id, error)
            throw error
        }
    }

    private fun cancel(id: Int, error: Throwable = IOException("The request was cancelled.")) {
        // Removing first makes repeated cancels no-ops.
        val value = pending.remove(id) ?: return
        // A cancel is sent only while the connection is alive, and a failed send is ignored.
        if (failure == null) runCatching { write(obj("type" to "cancel", "id" to id)) }
        value.head.completeExceptionally(error)
        value.body.close(error)
    }

    @Throws(MacConnectionLost::class, RelayFailure::class)
    fun handle(frame: ByteArray): JSONObject? {
        val (header, block) = Messages.decode(cipher.open(frame))
        val id = header.optInt("id", -1)
        return when (header.getString("type")) {
            "welcome" -> {
                // Rejects a second welcome or any protocol or companionApi version other than 1.
                if (welcomed ||
                    header.optInt("protocol") != 1 ||
                    header.optInt("companionApi") != 1
                ) throw IllegalArgumentException("Update Mireto on your Mac.")
                welcomed = true; header
            }
            "ping" -> { write(obj("type" to "pong", "t" to header.getDouble("t"))); null }
            "pong" -> null
            "res_head" -> {
                // Only the first res_head counts, and the response's close action cancels the
                // request.
                pending[id]?.takeIf { !it.headReceived }?.let { op ->
                    op.headReceived = true
                    val responseHeaders = header.optJSONObject("headers") ?: JSONObject()
                    op.head.complete(CompanionResponse(
                        header.getInt("status"),
                        responseHeaders.keys().asSequence().associateWith(responseHeaders::optString),
                        op.body
                    ) { cancel(id) })
                }
                null
            }
            "res_body" -> {
                pending[id]?.takeIf { it.headReceived }?.let { op ->
                    if (!op.body.trySend(block).isSuccess)
                        cancel(id, IOException("The Mac response arrived faster than it could be read."))
                }
                null
            }
            "res_end" -> {
                // If no head arrived, the head fails with the remote error or a missing-status
                // error; a null error closes the body normally.
                pending.remove(id)?.let { op ->
                    val error = header.optJSONObject("error")?.let {
                        MacRemoteFailure(it.optString("code", "failed"),
                            (it.opt("message") as? String)?.trim())
                    }
                    if (!op.headReceived)
                        op.head.completeExceptionally(error ?: MacConnectionLost("The Mac response has no status."))
                    op.body.close(error)
                }
                null
            }
            "event" -> {
                val name = header.getString("name")
                // Chunks of different events must not interleave.
                require(eventName == null || eventName == name) { "Interleaved Mac event chunks." }
                // The assembled event is capped at 8388608 bytes.
                require(eventBytes.size().toLong() + block.size <= 8388608L) { "The Mac event is too large." }
                eventName = name
                eventBytes.write(block)
                if (!header.optBoolean("more")) {
                    // The last chunk (more absent or false) delivers the bytes and clears the
                    // buffer for the next event.
                    val data = eventBytes.toByteArray(); eventName = null
                    eventBytes = ByteArrayOutputStream()
                    return event(CompanionEvent(name, data)).let { null }
                }
                null
            }
            "incompatible" -> throw RelayFailure("Update Mireto on your Mac to reconnect.", stop = StopKind.Update)
            else -> throw MacConnectionLost("Unexpected message from the Mac.")
        }
    }

    fun shutdown(error: Throwable) {
        synchronized(writer) {
            if (failure != null) return
            // Non-IO errors are wrapped, and the original error is kept as the cause.
            val value = error as? IOException ?: MacConnectionLost(error.message ?: "The Mac connection ended.", error)
            failure = value
            // The keys are copied because cancel removes entries from the map while this loop
            // runs.
            pending.keys.toList().forEach { cancel(it, value) }
            eventName = null
            eventBytes.reset()
        }
    }
}
