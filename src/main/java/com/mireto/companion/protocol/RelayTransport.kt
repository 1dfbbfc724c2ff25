/*
 * Opens a WebSocket to the relay with token, phone-key and optional account headers, and turns
 * every listener callback into either a queued frame or a terminal close of one bounded channel.
 * Outgoing frames go through text and binary; close shuts socket and channel together. The
 * companion's pair runs the handshake on a separate transport: it waits for ready, sends the pair
 * request, verifies the accept and returns the pairing, all within thirty seconds.
 */
package com.mireto.companion.protocol

import com.mireto.companion.data.obj
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.CancellationException

/**
 * The outer WebSocket to the relay holding one paired link. Pairing opens and
 * ends its own socket.
 */
class RelayTransport(
    http: OkHttpClient,
    url: String,
    token: String,
    relayKey: String,
    /** The Mac account, sent as a header when known. */
    account: String? = null,
) : RelayPipe {

    /**
     * Holds up to 64 unread frames; the listener only uses trySend, so a full buffer ends the
     * connection instead of applying back-pressure.
     */
    override val incoming = Channel<RelayMessage>(64)

    val socket: WebSocket =
        http.newWebSocket(
            Request.Builder().url(url)
                .header("accessToken", token)
                .header("x-companion-phone-key", relayKey)
                .apply { account?.let { header("x-companion-mac-account", it) } }
                .build(),
            object : WebSocketListener() {
                override fun onMessage(ws: WebSocket, text: String) {
                    // Oversized text or a full channel cancels the socket and closes the channel
                    // with MacConnectionLost, so the reader's receive fails rather than frames
                    // being dropped silently.
                    if (text.length > 65536 || incoming.trySend(RelayMessage.Text(text)).isFailure) {
                        ws.cancel()
                        incoming.close(MacConnectionLost("Relay buffer overflow"))
                    }
                }

                override fun onMessage(ws: WebSocket, bytes: ByteString) {
                    // Binary frames may carry a small header on top of the text limit.
                    if (bytes.size > 65577
                        || incoming.trySend(RelayMessage.Binary(bytes.toByteArray())).isFailure
                    ) {
                        ws.cancel()
                        incoming.close(MacConnectionLost("Relay buffer overflow"))
                    }
                }

                override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                    // Echoing the peer's code (1000 when it sent none) completes the close handshake
                    // so onClosed runs.
                    ws.close(if (code == 1005) 1000 else code, null)
                }

                override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                    // Only 4003 gets an explanatory message; any other code is reported by number,
                    // e.g. 1006 gives "Connection closed (1006)".
                    val message = when (code) {
                        4003 ->
                            "Remote access is off for your account. Turn it on in Brightdesk on your Mac: Settings → Connections."
                        else -> "Connection closed ($code)"
                    }
                    // Closing with a cause makes receive throw this RelayFailure once buffered
                    // frames are drained, carrying the close code and the stop decision derived
                    // from it.
                    incoming.close(
                        RelayFailure(
                            message,
                            closeCode = code,
                            stop = RelayFailure.stop(null, code),
                        ),
                    )
                }

                override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                    // response is null when the failure came without an HTTP answer, so status is
                    // null and the generic message applies.
                    val status = response?.code
                    val message =
                        when (status) {
                            444 -> "Sign in again to reconnect."
                            403 -> "Remote access is disabled."
                            409 ->
                                "Sign in with the account your Mac uses."
                            else -> "Couldn't connect to the Mac."
                        }
                    incoming.close(RelayFailure(message, status, stop = RelayFailure.stop(status, null)))
                    response?.close()
                }
            },
        )

    /** Bytes queued on the socket and not yet sent. */
    override val queuedBytes: Long get() = socket.queueSize()

    override fun text(value: String) {
        // send returns false when the frame cannot be queued, such as after closing, and check
        // turns that into an IllegalStateException.
        check(socket.send(value)) { "The connection is closed." }
    }

    override fun binary(value: ByteArray) {
        check(socket.send(value.toByteString())) { "The connection is closed." }
    }

    /**
     * Starts a normal 1000 close, then cancels at once so queued frames are discarded; the channel
     * is closed without a cause, so a waiting receive ends with ClosedReceiveChannelException.
     */
    override fun close() {
        socket.close(1000, null)
        socket.cancel()
        incoming.close()
    }

    companion object {
        fun url(base: String, mac: String, phone: String) =
            base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://").trimEnd('/') +
                "/companion/v1/phone?mac=" +
                URLEncoder.encode(mac, "UTF-8") +
                "&phone=" +
                URLEncoder.encode(phone, "UTF-8")

        /** Runs the pairing handshake over its own socket, which is always closed
         *  before returning. */
        suspend fun pair(
            http: OkHttpClient,
            offer: PairOffer,
            token: String,
            phone: String,
            base: String = "https://api.relay-service.example",
        ): Pairing {
            // Compared in whole seconds, so an offer whose expiresAt equals the current second
            // still passes.
            if (offer.expiresAt < System.currentTimeMillis() / 1000) throw PairingFailure("offer_expired")
            val exchange = createPairRequest(offer, phone)
            // Fresh random 32 bytes, base64-encoded, sent as the phone-key header and returned in
            // the Pairing.
            val relayKey = Crypto.b64(Crypto.random(32))
            val transport =
                RelayTransport(http, url(base, offer.macDeviceId, phone), token, relayKey, offer.macAccount)
            try {
                // A timeout yields null, mapped to timed_out below; the finally closes the
                // transport on every exit path.
                return withTimeoutOrNull(30_000) {
                    while (true) {
                        val received =
                            try {
                                transport.incoming.receive()
                            } catch (err: Exception) {
                                // Cancellation, including the timeout's own, must propagate
                                // unchanged; a RelayFailure is converted by PairingFailure.of, any
                                // other channel error becomes connection_lost.
                                if (err is CancellationException) throw err
                                throw (err as? RelayFailure)?.let { PairingFailure.of(it) }
                                    ?: PairingFailure("connection_lost")
                            }
                        // Binary frames, unparsable text and unknown types are ignored and the
                        // loop waits for the next frame.
                        val msg = (received as? RelayMessage.Text) ?: continue
                        val frame = runCatching { JSONObject(msg.value) }.getOrNull() ?: continue
                        when (frame.optString("type")) {
                            "ready" -> transport.text(obj("type" to "pair_request", "request" to exchange.request))
                            "pair_accept" -> {
                                val accept = frame.getJSONObject("accept")
                                // The pairing key is exposed, base64-encoded, only after the Mac's
                                // confirmation verifies against this exchange.
                                if (!exchange.verify(accept)) throw PairingFailure("bad_confirm")
                                return@withTimeoutOrNull Pairing(
                                    pairingId = accept.getString("pairingId"),
                                    pairingKey = Crypto.b64(exchange.key),
                                    macDeviceId = offer.macDeviceId,
                                    macName = offer.macName,
                                    phoneDeviceId = phone,
                                    relayKey = relayKey,
                                )
                            }
                            "pair_reject" -> throw PairingFailure("rejected")
                            "relay_error" -> throw PairingFailure.relayError(frame.optString("code"))
                        }
                    }
                    @Suppress("UNREACHABLE_CODE")
                    throw PairingFailure("timed_out")
                } ?: throw PairingFailure("timed_out")
            } finally {
                transport.close()
            }
        }
    }
}
