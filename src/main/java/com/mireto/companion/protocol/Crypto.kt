/*
 * Gathers the protocol's stateless primitives: X25519 key agreement, SHA-256 digests and HMAC,
 * HKDF-SHA256, ChaCha20-Poly1305 AEAD, unpadded base64url and timing-independent byte comparison.
 * Each method that needs a digest, generator or cipher builds its own per call, so calls need no
 * ordering. Keys from hkdf feed crypt, and lp with label builds the info and AAD that bind context
 * into both.
 */
package com.mireto.companion.protocol

import java.nio.ByteBuffer
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets
import kotlin.text.Regex
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.rfc7748.X25519

object Crypto {
    /**
     * MessageDigest.isEqual does not stop at the first differing byte, so timing does not show
     * where the arrays differ.
     */
    fun equal(a: ByteArray, b: ByteArray): Boolean =
        MessageDigest.isEqual(a, b)
    fun random(size: Int): ByteArray = ByteArray(size).also { SecureRandom().nextBytes(it) }
    fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun unb64(value: String): ByteArray {
        // Allows only the url-safe alphabet without padding; a length of 1 mod 4 fits no byte
        // count, so "abcde" is rejected with IllegalArgumentException.
        require(value.matches(Regex("[A-Za-z0-9_-]*")) && value.length % 4 != 1) { "Invalid base64url" }
        return Base64.getUrlDecoder().decode(value)
    }

    /**
     * A length-prefixed concatenation: for each part, `u32 BE length ‖ utf8 bytes` (byte arrays
     * are taken as they are). Used to build AAD and HKDF info.
     */
    fun lp(vararg parts: Any): ByteArray {
        var out = byteArrayOf()
        for (p in parts) {
            val b = (if (p is ByteArray) p else p.toString().toByteArray(Charsets.UTF_8))
            // Byte length, not char length, is written as 4-byte big-endian: "push" becomes 00 00
            // 00 04 and then its bytes. The prefix keeps lp("ab","c") distinct from lp("a","bc").
            val len = ByteBuffer.allocate(4).putInt(b.size).array()
            out += len + b
        }
        return out
    }

    fun publicKey(privateKey: ByteArray): ByteArray {
        val out = ByteArray(32)
        require(privateKey.size == 32)
        X25519.generatePublicKey(privateKey, 0, out, 0)
        return out
    }
    /** Raw X25519 shared secret. The BC primitive returns false for a low-order peer key;
     * reject that result before the secret can be used. */
    fun shared(privateKey: ByteArray, publicKey: ByteArray): ByteArray {
        val out = ByteArray(32)
        require(privateKey.size == 32 && publicKey.size == 32)
        if (!X25519.calculateAgreement(privateKey, 0, publicKey, 0, out, 0)) {
            throw IllegalArgumentException("Low order peer key")
        }
        return out
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun hmac(key: ByteArray, input: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(input)
    }
    @Throws(NoSuchAlgorithmException::class)
    fun sha(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(input)

    /**
     * Changing this version prefix changes every key and AAD built from labels.
     */
    fun label(name: String): String = "mireto-companion/v1/$name"

    /**
     * Extracts with salt, then expands with info to length bytes; SHA-256 caps length at 255*32 =
     * 8160.
     */
    fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val out = ByteArray(length)
        val g = HKDFBytesGenerator(SHA256Digest())
        g.init(HKDFParameters(ikm, salt, info))
        g.generateBytes(out, 0, length)
        return out
    }

    /** ChaCha20-Poly1305 seal/open with a 128-bit tag appended to the ciphertext.
     * Opening throws on a tampered tag or aad. */
    fun crypt(encrypt: Boolean, key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray): ByteArray {
        require(key.size == 32 && nonce.size == 12)
        val cipher = ChaCha20Poly1305()
        cipher.init(encrypt, AEADParameters(KeyParameter(key), 128, nonce, aad))
        // Sealing adds 16 tag bytes and opening removes them: a 100-byte plaintext seals to 116.
        val out = ByteArray(cipher.getOutputSize(data.size))
        var n = cipher.processBytes(data, 0, data.size, out, 0)
        // When opening, doFinal verifies the tag before the plaintext is returned.
        n += cipher.doFinal(out, n)
        return out.copyOf(n)
    }
}
