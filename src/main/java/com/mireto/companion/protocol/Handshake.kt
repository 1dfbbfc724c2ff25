/*
 * Authenticates a key exchange with the Mac in two steps on one instance. start sends an hs1
 * message with this side's channel id, public key and nonce, plus a mac under pairingKey. complete
 * checks the hs2 reply and derives a ChannelCipher. complete reuses the same constructor values,
 * so it must run on the instance that produced the hs1 message.
 */
package com.mireto.companion.protocol

import org.json.JSONObject

class Handshake(
    val pairingId: String,
    val pairingKey: ByteArray,
    val channelId: ByteArray = Crypto.random(16),
    val privateKey: ByteArray = Crypto.random(32),
    val nonce: ByteArray = Crypto.random(16),
) {
    val publicKey: ByteArray = Crypto.publicKey(privateKey)
    init {
        require(channelId.size == 16 && nonce.size == 16 && pairingKey.size == 32)
    }

    fun start(): JSONObject {
        val transcript = Crypto.lp(Crypto.label("hs1"), pairingId, channelId, publicKey, nonce)
        return JSONObject()
            .put("v", 1)
            .put("type", "hs1")
            .put("pairingId", pairingId)
            .put("channelId", Crypto.b64(channelId))
            .put("ephemeralPublicKey", Crypto.b64(publicKey))
            .put("nonce", Crypto.b64(nonce))
            .put("mac", Crypto.b64(Crypto.hmac(pairingKey, transcript)))
    }

    fun complete(response: JSONObject): ChannelCipher {
        // A reply of another version or type, or for another channel, fails with
        // IllegalArgumentException before any mac work.
        require(response.optInt("v") == 1 && response.optString("type") == "hs2")
        require(Crypto.equal(Crypto.unb64(response.getString("channelId")), channelId))
        val macPublic = Crypto.unb64(response.getString("ephemeralPublicKey"))
        require(macPublic.size == 32)
        val macNonce = Crypto.unb64(response.getString("nonce"))
        require(macNonce.size == 16)
        val transcript = Crypto.lp(
            Crypto.label("hs2"), pairingId, channelId, publicKey, nonce, macPublic, macNonce,
        )
        val expected = Crypto.hmac(pairingKey, transcript)
        val provided = Crypto.unb64(response.getString("mac"))
        // The Mac's key and nonce are used for key derivation only after this check passes.
        if (!Crypto.equal(expected, provided)) throw IllegalArgumentException("Mac handshake didn't authenticate")
        val encrypted = Crypto.sha(
            Crypto.lp(pairingId, channelId, publicKey, nonce, macPublic, macNonce),
        )
        val secret = Crypto.shared(privateKey, macPublic)
        val out = Crypto.hkdf(secret, pairingKey, Crypto.lp(Crypto.label("channel"), encrypted), 64)
        // The 64 derived bytes split into two 32-byte keys, first half then second.
        return ChannelCipher(channelId, out.copyOfRange(0, 32), out.copyOfRange(32, 64))
    }
}
