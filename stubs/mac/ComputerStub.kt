// Stands in for the paired computer (the "Mac"): the host program that runs agents and that the
// phone reaches through the relay. A plain stand-in: it shows a pairing offer and answers the
// phone's key exchange, the per-connection handshake and the encrypted channel with the same
// primitives as protocol/Crypto.kt, Handshake.kt and ChannelCipher.kt (X25519, HKDF-SHA256,
// HMAC-SHA256, ChaCha20-Poly1305), hands each channel request to [ComputerData], its small
// in-memory agent host, and sends the phone a change message (`event` "changed") when a hub's chat changes.
package com.mireto.companion.stubs

import com.mireto.companion.data.obj
import com.mireto.companion.protocol.ChannelCipher
import com.mireto.companion.protocol.Crypto
import com.mireto.companion.protocol.Messages
import com.mireto.companion.protocol.PairOffer
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/** One channel request as the phone sent it: `req` and its `req_body` chunks. */
class MacRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    val json: JSONObject get() = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrDefault(JSONObject())
}

/** The answer side of one request: `res_head`, `res_body` chunks and `res_end`. */
interface MacReply {
    fun head(status: Int, headers: Map<String, String>)
    fun body(bytes: ByteArray)
    fun end()
}

class ComputerStub(
    val deviceId: String = "mac-test",
    val name: String = "Test Mac",
    val data: ComputerData = ComputerData(),
) {
    private val privateKey = Crypto.random(32)
    val publicKey: ByteArray = Crypto.publicKey(privateKey)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The offer on screen; its one-time token is spent by the first pairing. */
    @Volatile private var offered: PairOffer? = null
    /** Pairing id → pairing key, for every phone this computer accepted. */
    val pairings = ConcurrentHashMap<String, ByteArray>()
    private val channels = ConcurrentHashMap<String, Link>()
    @Volatile private var socket: WebSocket? = null

    init {
        data.changed = { sessionId -> channels.values.forEach { it.event("changed", obj("sessionId" to sessionId)) } }
    }

    /** A new pairing offer (what the QR code carries) with a fresh one-time token. */
    fun offer(validSeconds: Long = 300, signInGrant: String? = null): PairOffer =
        PairOffer(deviceId, publicKey, Crypto.random(32), System.currentTimeMillis() / 1000 + validSeconds, name, signInGrant)
            .also { offered = it }

    /** Opens this computer's socket at the relay and waits until it is up. */
    fun connect(http: OkHttpClient, base: String, token: String) {
        val open = CountDownLatch(1)
        val url = base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://").trimEnd('/') +
            "/companion/v1/mac?mac=" + deviceId
        http.newWebSocket(Request.Builder().url(url).header("accessToken", token).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
                open.countDown()
            }

            override fun onMessage(webSocket: WebSocket, text: String) = relayText(webSocket, text)

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                if (bytes.size < 17) return
                channels[Crypto.b64(bytes.substring(1, 17).toByteArray())]?.handle(bytes.toByteArray())
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(if (code == 1005) 1000 else code, null)
            }
        })
        check(open.await(10, TimeUnit.SECONDS)) { "The relay didn't let the computer in." }
    }

    /** Goes offline: the relay tells waiting phones and ends open links. */
    fun disconnect() {
        socket?.close(1000, null)
        socket = null
        channels.clear()
    }

    fun close() {
        disconnect()
        scope.cancel()
    }

    private fun relayText(webSocket: WebSocket, text: String) {
        val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (frame.optString("type")) {
            "pair_request" -> webSocket.send(pairAnswer(frame.optInt("link"), frame.optJSONObject("request") ?: JSONObject()).toString())
            "hs1" -> webSocket.send(handshake(frame).toString())
        }
    }

    /** The key exchange (protocol/Protocol.kt seen from this side): check the phone's proof under
     *  the offer's token, derive the same pairing key and confirm the new pairing id with it. */
    private fun pairAnswer(link: Int, request: JSONObject): JSONObject {
        val offer = offered
        val phone = request.optString("phoneDeviceId")
        val phonePublic = runCatching { Crypto.unb64(request.optString("phonePublicKey")) }.getOrNull()
        if (request.optInt("v") != 1 || offer == null || offer.expiresAt < System.currentTimeMillis() / 1000 || phonePublic?.size != 32 ||
            request.optString("macDeviceId") != deviceId
        ) return obj("type" to "pair_reject", "link" to link)
        val parts = arrayOf(deviceId, phone, publicKey, phonePublic)
        val proof = Crypto.hmac(offer.token, Crypto.lp(Crypto.label("pair-proof"), *parts))
        if (!Crypto.equal(proof, runCatching { Crypto.unb64(request.optString("proof")) }.getOrDefault(ByteArray(0)))) {
            return obj("type" to "pair_reject", "link" to link)
        }
        offered = null
        val key = Crypto.hkdf(Crypto.shared(privateKey, phonePublic), offer.token, Crypto.lp(Crypto.label("pairing-key"), *parts), 32)
        val pairingId = "pairing-" + Crypto.b64(Crypto.random(9))
        pairings[pairingId] = key
        val confirm = Crypto.b64(Crypto.hmac(key, Crypto.lp(Crypto.label("pair-confirm"), pairingId)))
        val accept = JSONObject().put("v", 1).put("pairingId", pairingId).put("confirm", confirm)
        return obj("type" to "pair_accept", "link" to link, "accept" to accept)
    }

    /** Answers hs1 with hs2 (protocol/Handshake.kt seen from this side) and opens the channel. */
    private fun handshake(hs1: JSONObject): JSONObject {
        val channelText = hs1.optString("channelId")
        val refused = obj("type" to "relay_error", "code" to "bad_handshake", "channelId" to channelText)
        val pairingId = hs1.optString("pairingId")
        val key = pairings[pairingId] ?: return refused
        val channelId = Crypto.unb64(channelText)
        val phonePublic = Crypto.unb64(hs1.getString("ephemeralPublicKey"))
        val phoneNonce = Crypto.unb64(hs1.getString("nonce"))
        val expected = Crypto.hmac(key, Crypto.lp(Crypto.label("hs1"), pairingId, channelId, phonePublic, phoneNonce))
        if (!Crypto.equal(expected, Crypto.unb64(hs1.getString("mac")))) return refused
        val private = Crypto.random(32)
        val public = Crypto.publicKey(private)
        val nonce = Crypto.random(16)
        val transcript = Crypto.sha(Crypto.lp(pairingId, channelId, phonePublic, phoneNonce, public, nonce))
        val out = Crypto.hkdf(Crypto.shared(private, phonePublic), key, Crypto.lp(Crypto.label("channel"), transcript), 64)
        channels[channelText] = Link(ChannelCipher(channelId, out.copyOfRange(0, 32), out.copyOfRange(32, 64), phone = false))
        return obj(
            "v" to 1, "type" to "hs2", "channelId" to channelText,
            "ephemeralPublicKey" to Crypto.b64(public), "nonce" to Crypto.b64(nonce),
            "mac" to Crypto.b64(Crypto.hmac(key, Crypto.lp(Crypto.label("hs2"), pairingId, channelId, phonePublic, phoneNonce, public, nonce))),
        )
    }

    /** One encrypted channel: the computer's end of protocol/CompanionChannel.kt. */
    private inner class Link(private val cipher: ChannelCipher) {
        private val bodies = ConcurrentHashMap<Int, Pair<JSONObject, ByteArrayOutputStream>>()
        private val jobs = ConcurrentHashMap<Int, Job>()

        fun handle(frame: ByteArray) {
            val (header, block) = Messages.decode(cipher.open(frame))
            val id = header.optInt("id", -1)
            when (header.getString("type")) {
                "hello" -> write(obj("type" to "welcome", "protocol" to 1, "companionApi" to 1))
                "req" -> if (header.optBoolean("body")) bodies[id] = header to ByteArrayOutputStream() else start(header, ByteArray(0))
                "req_body" -> bodies[id]?.let { (request, bytes) ->
                    bytes.write(block)
                    if (header.optBoolean("end")) {
                        bodies.remove(id)
                        start(request, bytes.toByteArray())
                    }
                }
                "cancel" -> jobs.remove(id)?.cancel()
                "ping" -> write(obj("type" to "pong", "t" to header.opt("t")))
            }
        }

        /** A change message the phone didn't ask for: an `event` frame. */
        fun event(name: String, data: JSONObject) = write(obj("type" to "event", "name" to name), data.toString().toByteArray())

        private fun write(header: JSONObject, body: ByteArray = ByteArray(0)) {
            // Sealing and sending stay in one order, as the phone accepts only the next sequence.
            synchronized(this) { socket?.send(cipher.seal(Messages.encode(header, body)).toByteString()) }
        }

        private fun start(header: JSONObject, body: ByteArray) {
            val id = header.getInt("id")
            val headers = header.optJSONObject("headers") ?: JSONObject()
            val query = header.optJSONObject("query") ?: JSONObject()
            val request = MacRequest(
                header.optString("method", "POST"),
                header.getString("path"),
                query.keys().asSequence().associateWith(query::optString),
                headers.keys().asSequence().associateWith(headers::optString),
                body,
            )
            val reply = object : MacReply {
                override fun head(status: Int, headers: Map<String, String>) =
                    write(obj("type" to "res_head", "id" to id, "status" to status, "headers" to JSONObject(headers)))

                override fun body(bytes: ByteArray) {
                    var offset = 0
                    while (offset < bytes.size) {
                        val end = minOf(bytes.size, offset + Messages.bodyChunkBytes)
                        write(obj("type" to "res_body", "id" to id), bytes.copyOfRange(offset, end))
                        offset = end
                    }
                }

                override fun end() = write(obj("type" to "res_end", "id" to id))
            }
            jobs[id] = scope.launch {
                try {
                    data.serve(request, reply)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    write(obj("type" to "res_end", "id" to id, "error" to obj("code" to "failed", "message" to e.message)))
                } finally {
                    jobs.remove(id)
                }
            }
        }
    }
}
