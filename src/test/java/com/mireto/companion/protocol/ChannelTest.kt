package com.mireto.companion.protocol

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The phone's handshake and frame cipher, with the test playing the computer's end. */
class ChannelTest {
    private val pairingKey = Crypto.random(32)

    /** The computer's hs2 answer and its cipher, built from the same primitives. */
    private fun macAnswer(hs1: JSONObject, key: ByteArray = pairingKey): Pair<JSONObject, ChannelCipher> {
        val channelId = Crypto.unb64(hs1.getString("channelId"))
        val phonePublic = Crypto.unb64(hs1.getString("ephemeralPublicKey"))
        val phoneNonce = Crypto.unb64(hs1.getString("nonce"))
        val private = Crypto.random(32)
        val public = Crypto.publicKey(private)
        val nonce = Crypto.random(16)
        val id = hs1.getString("pairingId")
        val transcript = Crypto.lp(Crypto.label("hs2"), id, channelId, phonePublic, phoneNonce, public, nonce)
        val answer = JSONObject().put("v", 1).put("type", "hs2").put("channelId", Crypto.b64(channelId))
            .put("ephemeralPublicKey", Crypto.b64(public)).put("nonce", Crypto.b64(nonce))
            .put("mac", Crypto.b64(Crypto.hmac(key, transcript)))
        val encrypted = Crypto.sha(Crypto.lp(id, channelId, phonePublic, phoneNonce, public, nonce))
        val out = Crypto.hkdf(Crypto.shared(private, phonePublic), key, Crypto.lp(Crypto.label("channel"), encrypted), 64)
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
        val (answer, _) = macAnswer(phone.start(), Crypto.random(32))
        assertThrows(IllegalArgumentException::class.java) { phone.complete(answer) }
    }

    @Test fun tamperedAndReorderedFramesAreRefused() {
        val phone = Handshake("pairing-1", pairingKey)
        val (answer, mac) = macAnswer(phone.start())
        val cipher = phone.complete(answer)
        val first = mac.seal("one".toByteArray())
        val second = mac.seal("two".toByteArray())
        assertThrows(IllegalArgumentException::class.java) { cipher.open(second) }
        val tampered = first.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertThrows(Exception::class.java) { cipher.open(tampered) }
        // A refused frame leaves the expected sequence where it was.
        assertArrayEquals("one".toByteArray(), cipher.open(first))
        assertArrayEquals("two".toByteArray(), cipher.open(second))
    }
}
