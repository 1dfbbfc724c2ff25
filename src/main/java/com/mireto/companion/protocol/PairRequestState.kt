package com.mireto.companion.protocol

import org.json.JSONObject

/**
 * One pairing attempt: the `pair_request` frame to send and the per-pairing key derived for
 * it, which is needed to check the confirm proof in the answer.
 */
data class PairRequestState(
    /** The pairing request frame. */
    val request: JSONObject,
    /** The per-pairing key derived for this request. */
    val key: ByteArray,
) {
    /** True when [accept] has version 1 and its `confirm` equals the HMAC under [key] of the
     * "pair-confirm" label and its `pairingId`; any missing or malformed field yields false. */
    fun verify(accept: JSONObject): Boolean {
        if (accept.optInt("v") != 1) return false
        return runCatching {
            Crypto.equal(
                Crypto.unb64(accept.getString("confirm")),
                Crypto.hmac(key, Crypto.lp(Crypto.label("pair-confirm"), accept.getString("pairingId"))),
            )
        }.getOrDefault(false)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PairRequestState) return false
        if (request != other.request) return false
        if (key != other.key) return false
        return true
    }

    override fun hashCode(): Int {
        var result = request.hashCode()
        result = 31 * result + key.contentHashCode()
        return result
    }
}
