/*
 * Checks the phone's handshake and frame cipher, then RelayClient over a fake socket. macAnswer
 * rebuilds the computer's hs2 and cipher from Crypto primitives, so Handshake.complete must derive
 * the same keys byte for byte. The cipher tests check that frames sealed at one end open at the
 * other, and that a wrong key, reordered frames or tampered frames are refused. The last test runs
 * the full order: presence, hs1 and hs2, hello and welcome, then one request with its streamed
 * response.
 */
package com.mireto.companion.protocol

import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The phone's handshake and frame cipher, with the test playing the computer's end. */
class ChannelTest {
    /**
     * A fresh random 32-byte key per instance, shared by both ends unless a test passes another.
     */
    private val pairingKey = Crypto.random(32)

    /** The computer's hs2 answer and its cipher, built from the same primitives. */
    private fun macAnswer(hs1: JSONObject, key: ByteArray = pairingKey): Pair<JSONObject, ChannelCipher> {
        // These are the phone's channel id, ephemeral public key and nonce, decoded from hs1's
        // base64 fields.
        val channelId = Crypto.unb64(hs1.getString("channelId"))
        val phonePublic = Crypto.unb64(hs1.getString("ephemeralPublicKey"))
        val phoneNonce = Crypto.unb64(hs1.getString("nonce"))
        val private = Crypto.random(32)
        val public = Crypto.publicKey(private)
        val nonce = Crypto.random(16)
        val id = hs1.getString("pairingId")
        // The transcript covers the pairing id and both sides' keys and nonces, phone first. An
        // HMAC over it under another key makes complete throw, as
        // answerFromAnotherPairingKeyIsRefused checks.
        val transcript = Crypto.lp(Crypto.label("hs2"), id, channelId, phonePublic, phoneNonce, public, nonce)
        val answer = JSONObject().put("v", 1).put("type", "hs2").put("channelId", Crypto.b64(channelId))
            .put("ephemeralPublicKey", Crypto.b64(public)).put("nonce", Crypto.b64(nonce))
            .put("mac", Crypto.b64(Crypto.hmac(key, transcript)))
        // The same fields without the label are hashed and used, with the "channel" label, as
        // context for key derivation.
        val encrypted = Crypto.sha(Crypto.lp(id, channelId, phonePublic, phoneNonce, public, nonce))
        // 64 bytes are derived from the shared secret of the computer's private key and the
        // phone's public key, with the pairing key also as input.
        val out = Crypto.hkdf(Crypto.shared(private, phonePublic), key, Crypto.lp(Crypto.label("channel"), encrypted), 64)
        // The output splits into two 32-byte keys, and phone = false gives this cipher the
        // computer's end, so it opens the phone cipher's frames and the phone cipher opens its
        // frames.
        return answer to ChannelCipher(channelId, out.copyOfRange(0, 32), out.copyOfRange(32, 64), phone = false)
    }

    @Test fun handshakeGivesCiphersThatOpenEachOthersFrames() {
        val phone = Handshake("pairing-1", pairingKey)
        val (answer, mac) = macAnswer(phone.start())
        val cipher = phone.complete(answer)
        assertArrayEquals("hello".toByteArray(), mac.open(cipher.seal("hello".toByteArray())))
        assertArrayEquals("reply".toByteArray(), cipher.open(mac.seal("reply".toByteArray())))
    }

    @Test fun answerFromAnotherPairingKeyIsRefused() {
        val phone = Handshake("pairing-1", pairingKey)
        // The hs2 is signed with a fresh random key instead of the pairing key.
        val (answer, _) = macAnswer(phone.start(), Crypto.random(32))
        assertThrows(IllegalArgumentException::class.java) { phone.complete(answer) }
    }

    @Test fun tamperedAndReorderedFramesAreRefused() {
        val phone = Handshake("pairing-1", pairingKey)
        val (answer, mac) = macAnswer(phone.start())
        val cipher = phone.complete(answer)
        val first = mac.seal("one".toByteArray())
        val second = mac.seal("two".toByteArray())
        // Opening the second frame before the first is refused as out of order.
        assertThrows(IllegalArgumentException::class.java) { cipher.open(second) }
        // copyOf leaves first intact for the later open, and toByte wraps the changed last byte,
        // for example 127 becomes -128.
        val tampered = first.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(Exception::class.java) { cipher.open(tampered) }
        // A refused frame leaves the expected sequence where it was.
        assertArrayEquals("one".toByteArray(), cipher.open(first))
        // Both frames still open in order after the refusals, so neither failure advanced the
        // sequence.
        assertArrayEquals("two".toByteArray(), cipher.open(second))
    }

    /** The relay socket as the test sees it: what the phone sent, and what the test feeds in. */
    private class TestPipe : RelayPipe {
        /**
         * Unlimited channels mean trySend never fails for lack of room, so nothing the client
         * sends is lost.
         */
        val sent = Channel<RelayMessage>(Channel.UNLIMITED)
        override val incoming = Channel<RelayMessage>(Channel.UNLIMITED)
        override val queuedBytes = 0L
        override fun text(value: String) { sent.trySend(RelayMessage.Text(value)) }
        override fun binary(value: ByteArray) { sent.trySend(RelayMessage.Binary(value)) }
        /**
         * Closing ends only the incoming side, which is what the client reads from.
         */
        override fun close() { incoming.close() }
    }

    @Test fun requestGetsTheMacResponseOverTheRelay() = runBlocking {
        val pipe = TestPipe()
        val client = RelayClient(pipe, Pairing("pairing-1", Crypto.b64(pairingKey), "mac-1", "Mac", "phone-1", "relay-key"))
        // connect suspends until the welcome arrives, so it runs in async while the test plays the
        // computer.
        val connected = async { client.connect() }
        pipe.incoming.send(RelayMessage.Text("""{"type":"presence","macDeviceId":"mac-1","presence":"online"}"""))
        // Once the computer is reported online, the phone's next text frame is hs1, which is
        // answered with hs2.
        val (answer, mac) = macAnswer(JSONObject((pipe.sent.receive() as RelayMessage.Text).value))
        pipe.incoming.send(RelayMessage.Text(answer.toString()))
        // receive opens a frame the phone sent with the computer's cipher and decodes it into
        // header and body.
        suspend fun receive() = Messages.decode(mac.open((pipe.sent.receive() as RelayMessage.Binary).value))
        fun send(header: String, body: ByteArray = ByteArray(0)) =
            pipe.incoming.trySend(RelayMessage.Binary(mac.seal(Messages.encode(JSONObject(header), body))))
        assertEquals("hello", receive().first.getString("type"))
        send("""{"type":"welcome","protocol":1,"companionApi":1}""")
        // connect completes only after the welcome answers the phone's hello.
        withTimeout(5_000) { connected.await() }

        val reply = async { client.request("/api/agent/list", JSONObject().put("q", "x")) }
        val request = receive().first
        assertEquals("/api/agent/list", request.getString("path"))
        // The request body follows its header as a chunk marked end, carrying the JSON argument.
        val (chunk, body) = receive()
        assertEquals(true, chunk.getBoolean("end"))
        assertEquals("x", JSONObject(String(body)).getString("q"))
        val id = request.getInt("id")
        // The response frames (head, body, end) carry the request's id so the client matches them
        // to this call.
        send("""{"type":"res_head","id":$id,"status":200,"headers":{}}""")
        send("""{"type":"res_body","id":$id}""", "[1,2]".toByteArray())
        send("""{"type":"res_end","id":$id}""")
        // The array body "[1,2]" comes back under "items", as this check shows.
        assertEquals(2, withTimeout(5_000) { reply.await() }.getJSONArray("items").length())
        client.close()
    }
}
