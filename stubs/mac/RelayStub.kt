// Stands in for the relay service at api.relay-service.example ([HOST]; protocol/RelayTransport.kt,
// RelayClient.kt): the WebSocket the phone opens at /companion/v1/phone?mac=&phone= and the
// computer's side of it at /companion/v1/mac?mac=. A small working replacement: it checks the
// account access token (issued by the account stand-in, [Accounts]), the account's plan and the
// phone's relay key, forwards frames between the two sides blind to the channel's content,
// answers ping, sends ready and presence, records push tokens, and refuses or closes with the
// statuses and close codes RelayClient handles.
package com.mireto.companion.stubs

import com.mireto.companion.data.obj
import com.mireto.companion.protocol.Crypto
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

class RelayStub(private val accounts: Accounts) : StubServer.Handler {
    /** A pairing as the relay keeps it: it learns the id from the computer's accept and never
     *  sees the pairing key. The phone is recognised by the relay key it sent while pairing. */
    private data class Paired(val pairingId: String, val mac: String, val phone: String, val account: String)

    /** One open phone socket: pairing mode when [paired] is null, else a link. */
    private inner class PhoneSocket(val mac: String, val phone: String, val relayKey: String, val account: String) : WebSocketListener() {
        val link = links.incrementAndGet()
        @Volatile var socket: WebSocket? = null
        @Volatile var paired: Paired? = pairings[relayKey]?.takeIf { it.mac == mac && it.phone == phone }
        @Volatile var channel: String? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            val pairing = paired
            synchronized(this@RelayStub) {
                // A second link for the same pairing replaces the first.
                if (pairing != null) phones.filter { it !== this && it.paired?.pairingId == pairing.pairingId }.forEach {
                    phones -= it
                    it.socket?.close(4008, "replaced")
                }
                phones += this
            }
            if (pairing == null) {
                webSocket.send(obj("type" to "ready", "paired" to false).toString())
            } else {
                webSocket.send(obj("type" to "ready", "paired" to true, "pairingId" to pairing.pairingId).toString())
                presence(this, if (macs[mac] != null) "online" else "offline")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text == "ping") { webSocket.send("pong"); return }
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            val computer = macs[mac]
            when (frame.optString("type")) {
                "pair_request" -> {
                    if (computer == null) return relayError(webSocket, "mac_offline")
                    computer.send(obj("type" to "pair_request", "link" to link, "phone" to phone, "request" to frame.optJSONObject("request")).toString())
                }
                "hs1" -> {
                    val pairing = paired ?: return relayError(webSocket, "not_paired")
                    if (frame.optString("pairingId") != pairing.pairingId) return relayError(webSocket, "bad_handshake")
                    if (computer == null) return relayError(webSocket, "mac_offline")
                    // The channel id routes the computer's answer and its frames back here.
                    channel = frame.optString("channelId")
                    computer.send(text)
                }
                "register_push" -> {
                    val pairing = paired ?: return
                    if (frame.isNull("token")) pushTokens.remove(pairing.pairingId) else pushTokens[pairing.pairingId] = frame.optString("token")
                    webSocket.send(obj("type" to "push_registered").toString())
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            if (paired == null || channel == null) return
            macs[mac]?.send(bytes) ?: relayError(webSocket, "mac_offline")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(if (code == 1005) 1000 else code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            synchronized(this@RelayStub) { phones -= this }
        }
    }

    /** The computer's own socket, one per device id. */
    private inner class MacSocket(val mac: String, val account: String) : WebSocketListener() {
        @Volatile var socket: WebSocket? = null

        fun send(text: String) = socket?.send(text)
        fun send(bytes: ByteString) = socket?.send(bytes)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
            macs.put(mac, this)?.socket?.close(4008, "replaced")
            phonesOf(mac).filter { it.paired != null }.forEach { presence(it, "online") }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text == "ping") { webSocket.send("pong"); return }
            val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
            when (frame.optString("type")) {
                "pair_accept" -> {
                    val phone = phonesOf(mac).firstOrNull { it.link == frame.optInt("link") } ?: return
                    val accept = frame.optJSONObject("accept") ?: return
                    val pairing = Paired(accept.optString("pairingId"), mac, phone.phone, account)
                    pairings[phone.relayKey] = pairing
                    phone.paired = pairing
                    phone.socket?.send(obj("type" to "pair_accept", "accept" to accept).toString())
                }
                "pair_reject" -> phonesOf(mac).firstOrNull { it.link == frame.optInt("link") }
                    ?.socket?.send(obj("type" to "pair_reject").toString())
                "hs2" -> channelSocket(frame.optString("channelId"))?.send(text)
                "relay_error" -> channelSocket(frame.optString("channelId"))
                    ?.send(obj("type" to "relay_error", "code" to frame.optString("code")).toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Frame layout: a type byte, then the 16-byte channel id.
            if (bytes.size < 17) return
            channelSocket(Crypto.b64(bytes.substring(1, 17).toByteArray()))?.send(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(if (code == 1005) 1000 else code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

        private fun gone() {
            if (!macs.remove(mac, this)) return
            // A link whose channel was up ends (retryably); one still waiting hears the computer
            // went offline.
            phonesOf(mac).filter { it.paired != null }.forEach {
                if (it.channel != null) it.socket?.close(1001, "mac_offline") else presence(it, "offline")
            }
        }

        private fun channelSocket(channelId: String) = phonesOf(mac).firstOrNull { it.channel == channelId }?.socket
    }

    /** Accounts with a plan that includes remote access, and those that turned it off. */
    private val plans = ConcurrentHashMap.newKeySet<String>()
    private val switchedOff = ConcurrentHashMap.newKeySet<String>()
    private val pairings = ConcurrentHashMap<String, Paired>()
    private val macs = ConcurrentHashMap<String, MacSocket>()
    private val phones = mutableListOf<PhoneSocket>()
    private val links = AtomicInteger()

    /** The push token each pairing registered last; null once cleared. */
    val pushTokens = ConcurrentHashMap<String, String>()

    /** A test's own grant: [account] gets a plan that includes using the computer from the
     *  phone. Without one every upgrade is refused with 402, as the real service does. */
    fun plan(account: String) {
        plans += account
    }

    /** The account's remote-access switch: off closes its open sockets with 4003 and refuses
     *  new ones with 403. */
    fun remoteAccess(account: String, on: Boolean) {
        if (on) switchedOff -= account else switchedOff += account
        if (!on) synchronized(this) { phones.filter { it.account == account } }.forEach { it.socket?.close(4003, "kill_switch") }
    }

    /** Forgets every pairing, plan and switch. */
    fun reset() {
        plans.clear()
        switchedOff.clear()
        pairings.clear()
        pushTokens.clear()
    }

    /** Forgets a pairing, as when the computer removes this phone: its open link closes with 4009. */
    fun removePairing(pairingId: String) {
        pairings.values.removeIf { it.pairingId == pairingId }
        synchronized(this) { phones.filter { it.paired?.pairingId == pairingId } }.forEach { it.socket?.close(4009, "pairing_removed") }
    }

    companion object {
        /** The relay's host, as RelayTransport.pair and AppModel name it. */
        const val HOST = "api.relay-service.example"
    }

    private fun phonesOf(mac: String) = synchronized(this) { phones.filter { it.mac == mac } }

    private fun presence(phone: PhoneSocket, state: String) {
        phone.socket?.send(obj("type" to "presence", "macDeviceId" to phone.mac, "presence" to state).toString())
    }

    private fun relayError(socket: WebSocket, code: String) {
        socket.send(obj("type" to "relay_error", "code" to code).toString())
    }

    /** Serves one request to the relay host: the phone's and the computer's upgrades. */
    override fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(404)
        val mac = url.queryParameter("mac").orEmpty()
        // An unknown or missing access token reads as signed out.
        val account = accounts.of(request.getHeader("accessToken")) ?: return MockResponse().setResponseCode(444)
        if (account.id in switchedOff) return MockResponse().setResponseCode(403)
        if (account.id !in plans) return MockResponse().setResponseCode(402)
        return when (url.encodedPath) {
            "/companion/v1/phone" -> {
                val phone = url.queryParameter("phone").orEmpty()
                val relayKey = request.getHeader("x-companion-phone-key").orEmpty()
                if (mac.isEmpty() || phone.isEmpty() || relayKey.isEmpty()) return MockResponse().setResponseCode(400)
                // The phone and the computer must use one account.
                val macAccount = macs[mac]?.account ?: pairings.values.firstOrNull { it.mac == mac }?.account
                val named = request.getHeader("x-companion-mac-account")
                if ((macAccount != null && macAccount != account.id) || (named != null && named != account.id)) {
                    return MockResponse().setResponseCode(409)
                }
                MockResponse().withWebSocketUpgrade(PhoneSocket(mac, phone, relayKey, account.id))
            }
            "/companion/v1/mac" -> {
                if (mac.isEmpty()) return MockResponse().setResponseCode(400)
                MockResponse().withWebSocketUpgrade(MacSocket(mac, account.id))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }
}
