/*
 * Turns a scanned PairOffer into a pair_request frame and the per-pairing key that
 * PairRequestState.verify later checks the Mac's confirm against.
 */
package com.mireto.companion.protocol

import org.json.JSONObject

fun createPairRequest(
    offer: PairOffer,
    phoneId: String,
    name: String = "Android",
    privateKey: ByteArray = Crypto.random(32),
): PairRequestState {
    val phonePublicKey = Crypto.publicKey(privateKey)
    val parts = arrayOf(offer.macDeviceId, phoneId, offer.macPublicKey, phonePublicKey)
    // The proof is an HMAC keyed by the offer's one-time token over both device ids and public
    // keys.
    val proof = Crypto.hmac(offer.token, Crypto.lp(Crypto.label("pair-proof"), *parts))
    val shared = Crypto.shared(privateKey, offer.macPublicKey)
    // Uses the same four parts in the same order as the proof.
    val key = Crypto.hkdf(shared, offer.token, Crypto.lp(Crypto.label("pairing-key"), *parts), 32)
    val request = JSONObject()
        .put("v", 1)
        .put("macDeviceId", offer.macDeviceId)
        .put("phoneDeviceId", phoneId)
        .put("phonePublicKey", Crypto.b64(phonePublicKey))
        .put("phoneName", name)
        .put("proof", Crypto.b64(proof))
    return PairRequestState(request, key)
}
