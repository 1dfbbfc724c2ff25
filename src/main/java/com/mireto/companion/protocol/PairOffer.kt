package com.mireto.companion.protocol

import java.net.URLDecoder
import kotlin.text.Regex

/**
 * The pairing offer the Mac shows as a QR code: the Mac's device id and public key, a
 * one-time [token], the expiry, and optionally the Mac's name and its sign-in grant.
 */
data class PairOffer(
    val macDeviceId: String,
    val macPublicKey: ByteArray,
    val token: ByteArray,
    val expiresAt: Long,
    val macName: String?,
    val signInGrant: String?,
) {
    /**
     * The account part of [signInGrant] (everything before the first '.'), or null when the
     * offer carries no grant.
     */
    val macAccount: String? get() = signInGrant?.substringBefore('.')

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PairOffer) return false
        if (macDeviceId != other.macDeviceId) return false
        if (macPublicKey != other.macPublicKey) return false
        if (token != other.token) return false
        if (expiresAt != other.expiresAt) return false
        if (macName != other.macName) return false
        if (signInGrant != other.signInGrant) return false
        return true
    }

    override fun hashCode(): Int {
        var result = macDeviceId.hashCode()
        result = 31 * result + macPublicKey.contentHashCode()
        result = 31 * result + token.contentHashCode()
        result = 31 * result + expiresAt.hashCode()
        result = 31 * result + (macName?.hashCode() ?: 0)
        result = 31 * result + (signInGrant?.hashCode() ?: 0)
        return result
    }

    companion object {
        /** Parses an `mireto-companion:pair?…` code: decode the query, check the version, then require every field
         * a handshake needs, throwing [IllegalArgumentException] when one is missing or malformed. */
        fun parse(raw: String): PairOffer {
            val trimmed = raw.trim()
            require(trimmed.startsWith("mireto-companion:pair?")) { "This isn't an Mireto pairing code." }
            val query = trimmed.removePrefix("mireto-companion:pair?")
            // The first occurrence of a repeated key wins.
            val params = LinkedHashMap<String, String>()
            for (pair in query.split(*charArrayOf())) {
                val parts = pair.split(*charArrayOf(), limit = 2)
                val name = URLDecoder.decode(parts[0], "UTF-8")
                params.putIfAbsent(name, URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8"))
            }
            require(params[""] == "1") { "Unsupported pairing version" }
            val mac = params["mac"].orEmpty()
            require(mac.isNotEmpty())
            val macPublicKey = Crypto.unb64(params[""].orEmpty())
            require(macPublicKey.size == 32)
            val token = Crypto.unb64(params[""].orEmpty())
            require(token.size == 32)
            // The upper bound is 2^53, the largest integer a JS Number holds exactly.
            val expiresAt = params["exp"].orEmpty()
            require(expiresAt.matches(Regex("[0-9]+")))
            val expiresAtNum = expiresAt.toLong()
            require(expiresAtNum in 1..9007199254740991L)
            val grant = params[""]?.takeIf { it.matches(Regex("")) }
            return PairOffer(mac, macPublicKey, token, expiresAtNum, params["name"], grant)
        }
    }
}
