package com.mireto.companion.protocol

import com.mireto.companion.data.obj
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * A connection to the Mac through the relay: liveness, the handshake, the
 * encrypted channel, presence updates and push registration.
 *
 * [events] is bounded. A consumer too slow to drain it ends the connection.
 */
internal class RelayClient(
    private val transport: RelayPipe,
    private val pairing: Pairing,
    private val presence: (String) -> Unit = {},
) : CompanionGateway {

    // With a SupervisorJob one failing child doesn't cancel the others. fail cancels them all.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val ended = CompletableDeferred<Throwable>()
    private val heardAt = AtomicLong(System.nanoTime())
    private val probing = AtomicBoolean(false)

    private var channel: CompanionChannel? = null

    // ── Push registration ───
    private val pushLock = Any()
    private var pushSet = false
    private var pushToken: String? = null
    private var relayReady = false
    private var unansweredPushes = 0
    private val pushWaiters = mutableListOf<CompletableDeferred<Boolean>>()

    /** Holds at most 16 events; an event that doesn't fit ends the connection. */
    val events = Channel<CompanionEvent>(16)

    companion object {
        /** Relay error codes that mean this channel can't be opened. */
        private val channelErrors = setOf("not_paired", "channel_exists", "channel_in_use", "bad_handshake")
    }

    // ── Handshake ──────
    // Reads relay frames until the handshake completes and the first channel
    // message arrives, then hands the pipe to [read]. While a handshake is
    // under way, each frame must arrive within 20 s.
    suspend fun connect(): JSONObject {
        // Each instance connects once. An ended client can't connect again.
        check(channel == null && !ended.isCompleted)
        // Liveness: ping after 45 s without a ping, give up after 100 s without any frame.
        scope.launch {
            try {
                var lastProbe = System.nanoTime()
                while (isActive) {
                    delay(5_000L)
                    // The check runs every 5 s, so a silent relay is dropped between 100 and 105 s
                    // after its last frame. The window counts from construction until the first
                    // frame arrives.
                    if (System.nanoTime() - heardAt.get() > 100_000_000_000L) throw MacConnectionLost("The relay stopped answering.")
                    if (System.nanoTime() - lastProbe >= 45_000_000_000L) {
                        transport.text("ping")
                        lastProbe = System.nanoTime()
                    }
                }
            } catch (e: CancellationException) { /* presence ended */
            } catch (e: Throwable) { fail(e) }
        }
        var handshake: Handshake? = null
        try {
            while (true) {
                // Before the Mac comes online there is no time limit; the wait for an online
                // signal can be long.
                val message = if (handshake != null) {
                    withTimeout(20_000L) { transport.incoming.receive() }
                } else {
                    transport.incoming.receive()
                }
                // Every frame counts as proof of life, pongs and ignored messages included.
                heardAt.set(System.nanoTime())
                when (message) {
                    is RelayMessage.Text -> {
                        if (message.value == "pong") continue
                        val json = runCatching { JSONObject(message.value) }.getOrNull() ?: continue
                        when (json.optString("type")) {
                            "presence" -> {
                                // Only an online signal starts a handshake.
                                if (json.optString("macDeviceId") == pairing.macDeviceId && handshake == null) {
                                    val state = json.optString("presence")
                                    if (state in setOf("online", "offline", "blocked")) presence(state)
                                    if (state == "online") {
                                        val attempt = try {
                                            Handshake(pairing.pairingId, Crypto.unb64(pairing.pairingKey))
                                                .also { handshake = it }
                                                .start()
                                        } catch (e: Throwable) {
                                            // Any failure to start the handshake, including a
                                            // pairing key that can't be decoded, is reported as a
                                            // revoked pairing.
                                            handshake = null
                                            throw RelayFailure(
                                                "Pairing was revoked. Pair this Mac again.",
                                                stop = StopKind.Removed,
                                            )
                                        }
                                        transport.text(attempt)
                                    }
                                }
                            }
                            "hs2" -> {
                                // An hs2 with no handshake under way is ignored, and so is a
                                // repeat after the channel exists.
                                val current = handshake ?: continue
                                if (channel != null) continue
                                channel = CompanionChannel(
                                    cipher = current.complete(json),
                                    transport = transport,
                                    event = { event ->
                                        if (events.trySend(event).isFailure) {
                                            // Throwing here leaves through channel.handle, so the
                                            // read loop or connect catches it and ends the
                                            // connection.
                                            throw MacConnectionLost("Mac events arrived faster than they could be read.")
                                        }
                                    },
                                ).also { it.hello() }
                            }
                            "push_registered" -> pushAnswered()
                            "ready" -> {
                                // An absent or null pairingId skips the id comparison. Only
                                // "paired": false or a different id revokes.
                                val pairingId = if (json.has("pairingId") && !json.isNull("pairingId")) json.optString("pairingId") else null
                                if (!json.optBoolean("paired") || (pairingId != null && pairingId != pairing.pairingId)) {
                                    throw RelayFailure("Pairing was revoked. Pair this Mac again.", stop = StopKind.Removed)
                                }
                                // Set before sendPush, so a token recorded earlier is sent now.
                                synchronized(pushLock) { relayReady = true }
                                sendPush()
                            }
                            "relay_error" -> {
                                val code = json.optString("code")
                                // Dropping the handshake lets the next online presence start a new
                                // one.
                                if (code == "mac_offline") handshake = null
                                relayError(code)
                            }
                            else -> Unit
                        }
                    }
                    is RelayMessage.Binary -> {
                        // A non-null result is the first channel message. Later frames go to
                        // [read], and connect returns that result.
                        channel?.handle(message.value)?.let {
                            scope.launch { read() }
                            return it
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            // Everything is shut down before the caller sees the same error.
            fail(e)
            throw e
        }
    }

    // ── Reads every frame once the channel is up ─────────
    private suspend fun read() {
        try {
            for (message in transport.incoming) {
                heardAt.set(System.nanoTime())
                when (message) {
                    is RelayMessage.Binary -> channel!!.handle(message.value)
                    is RelayMessage.Text -> {
                        if (message.value == "pong") continue
                        // Text that isn't JSON gives null and is ignored.
                        val json = runCatching { JSONObject(message.value) }.getOrNull()
                        when (json?.optString("type")) {
                            "relay_error" -> relayError(json?.optString("code") ?: "")
                            "push_registered" -> pushAnswered()
                            else -> Unit
                        }
                    }
                }
            }
            // The relay closed the pipe without an error, which still ends the connection.
            fail(MacConnectionLost("The Mac connection ended."))
        } catch (e: CancellationException) { /* presence ended */
        } catch (e: Throwable) { fail(e) }
    }

    private fun relayError(code: String) {
        if (code == "mac_offline") {
            presence("offline")
            return
        }
        // The channel never comes up: the Mac (or relay) refused this attempt.
        if (code in channelErrors) throw RelayFailure("The Mac couldn't open this connection ($code).")
    }

    // ── Requests ────────────────────────────
    override suspend fun stream(
        path: String, body: ByteArray?, method: String,
        headers: Map<String, String>, query: Map<String, String>?,
    ): CompanionResponse {
        val channel = channel ?: throw MacConnectionLost("The Mac isn't connected.")
        // Watchdog for the wait on the channel: after 8 s, probe the relay
        // once; if nothing is heard within 6 s, end the presence. Cancelled
        // as soon as the channel answers.
        val watchdog = scope.launch {
            try {
                delay(8_000L)
                // Only one probe runs at a time, even when several streams are waiting at once.
                if (!probing.compareAndSet(false, true)) return@launch
                try {
                    // Any frame moves [heardAt], including the pong. If the value is still the one
                    // taken before the ping, nothing arrived in those 6 s.
                    val heard = heardAt.get()
                    transport.text("ping")
                    delay(6_000L)
                    if (heard == heardAt.get()) fail(MacConnectionLost("The relay stopped answering."))
                } finally {
                    probing.set(false)
                }
            } catch (e: CancellationException) { /* answer arrived */
            } catch (e: Throwable) { fail(e) }
        }
        return try {
            channel.open(path, body, method, headers, query)
        } finally {
            // Cancelled whether open returns or throws, so a finished request never ends the
            // presence.
            watchdog.cancel()
        }
    }

    /** One JSON round trip over [stream]; a non-2xx status throws [MacHttpException], a top-level array comes back under "items". */
    override suspend fun request(path: String, body: JSONObject): JSONObject =
        withTimeout(60_000L) {
            val response = stream(path, body.toString().toByteArray(Charsets.UTF_8))
            val data = response.data()
            val raw = data.toString(Charsets.UTF_8).trim()
            // The body is read first so the error detail can quote it.
            if (response.status !in 200..299) throw MacHttpException(response.status, MacHttpException.detail(raw))
            when {
                // For example "[1,2]" becomes {"items":[1,2]}, and an empty body becomes {}.
                raw.startsWith('[') -> obj("items" to JSONArray(raw))
                raw.isEmpty() -> JSONObject()
                else -> JSONObject(raw)
            }
        }

    // ── Event subscriptions ──────────
    fun subscribe(names: List<String>) {
        val channel = channel ?: throw MacConnectionLost("The Mac isn't connected.")
        channel.subscribe(names)
    }

    /** Suspends until the connection ends, then throws the reason it ended. */
    suspend fun awaitClosed(): Nothing = throw ended.await()

    /** Records the push token and sends it once the relay is ready. */
    fun registerPush(token: String?) {
        // A null token still sets pushSet, so null is sent to the relay.
        synchronized(pushLock) {
            pushSet = true
            pushToken = token
        }
        sendPush()
    }

    suspend fun clearPush(timeoutMillis: Long): Boolean {
        val waiter = CompletableDeferred<Boolean>()
        synchronized(pushLock) {
            pushSet = true
            pushToken = null
            pushWaiters += waiter
        }
        // False means the relay isn't ready, the connection ended or the send failed. The waiter
        // is removed so it isn't left pending.
        if (!sendPush()) {
            synchronized(pushLock) { pushWaiters -= waiter }
            return false
        }

        // On timeout the waiter is removed and the call reports false.
        return withTimeoutOrNull(timeoutMillis) { waiter.await() } ?: run {
            synchronized(pushLock) { pushWaiters -= waiter }
            false
        }
    }

    private fun sendPush(): Boolean {
        val snapshot = synchronized(pushLock) {
            if (!pushSet || !relayReady || ended.isCompleted) {
                return false
            }
            // Waiters complete only once every sent request was answered.
            unansweredPushes++
            pushToken
        }

        return try {
            transport.text(CompanionPush.register(snapshot))
            true
        } catch (e: Throwable) {
            // A request that was never sent will not be answered.
            synchronized(pushLock) { unansweredPushes = (unansweredPushes - 1).coerceAtLeast(0) }
            false
        }
    }

    private fun pushAnswered() {
        val completed = synchronized(pushLock) {
            // An answer with no matching request can't push the count below zero.
            unansweredPushes = (unansweredPushes - 1).coerceAtLeast(0)
            if (unansweredPushes > 0) {
                emptyList()
            } else {
                // Waiters are copied and cleared under the lock but completed after it is
                // released.
                pushWaiters.toList().also { pushWaiters.clear() }
            }
        }
        completed.forEach { it.complete(true) }
    }

    /** Ends the connection once: fails push waiters and shuts down the channel, events and transport. */
    private fun fail(error: Throwable) {
        // Completing [ended] succeeds only once, so only the first error is kept and later calls
        // return here without doing anything.
        if (!ended.complete(error)) return
        synchronized(pushLock) {
            pushWaiters.toList().also { pushWaiters.clear() }
        }.forEach { it.complete(false) }
        channel?.shutdown(error)
        events.close(error)
        transport.close()
        scope.cancel()
    }

    /** Closes the connection. */
    fun close() = fail(MacConnectionLost("The Mac connection was closed."))
}
