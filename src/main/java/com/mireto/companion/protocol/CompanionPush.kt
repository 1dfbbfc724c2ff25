package com.mireto.companion.protocol

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import org.json.JSONException
import org.json.JSONObject

/**
 * The push content seal: the sealed payload is `nonce ‖ ChaCha20-Poly1305(ciphertext ‖ tag)`
 * under a key derived from the pairing key, with the pairing id bound into the AAD.
 * Also assembles the shown [MacPush] and builds the register_push request.
 */
object CompanionPush {
    const val fallbackTitle = "Mireto"
    const val fallbackBody = "New activity on your Mac"

    /** Largest plaintext accepted by [seal]. */
    const val maxPlaintextBytes = 2 * 1024

    /**
     * The sealed payload starts with this many nonce bytes, the size crypt requires.
     */
    private const val nonceBytes = 12

    class Failure(val reason: String) : Exception(reason)

    /**
     * Builds the shown push from an FCM data map. Sealed content wins; when it is missing or
     * cannot be opened, the fallback title/body are used, and `t` is only a fallback thread id.
     */
    fun read(data: Map<String, String>, key: (String) -> ByteArray?): MacPush {
        // Any failure (missing key, bad `c`, decrypt or content failure) degrades to no content.
        val sealed = sealed(data)
        /**
         * The pairing id both selects the key and is bound into the AAD. `t` is not needed to
         * open.
         */
        val opened = sealed?.let { (p, cb, _) ->
            try {
                // An unknown pairing id (null key) gives no content, the same as a failed open.
                key(p)?.let { open(it, p, cb) }
            } catch (_: Throwable) {
                null
            }
        }
        /**
         * An empty sessionId counts as absent, so the thread id falls back to `t`.
         */
        val sessionId = opened?.sessionId?.takeIf { it.isNotEmpty() }
        return MacPush(
            data["p"]?.takeIf { it.isNotEmpty() },
            opened?.title?.takeIf { it.isNotEmpty() } ?: fallbackTitle,
            opened?.body?.takeIf { it.isNotEmpty() } ?: fallbackBody,
            sessionId,
            sessionId ?: data["t"]?.takeIf { it.isNotEmpty() },
            opened?.kind,
        )
    }

    /** Plaintext JSON → PushContent. Throws [Failure] on bad sealed length, decrypt failure or bad content. */
    @Throws(Failure::class)
    fun open(pairingKey: ByteArray, pairingId: String, sealed: ByteArray): PushContent {
        // A payload of only a nonce is rejected here. For example, 20 bytes leaves an 8-byte
        // ciphertext shorter than the 16-byte tag, which then fails as authenticationFailed.
        if (sealed.size <= nonceBytes) throw Failure("tooShort")
        val opened = try {
            Crypto.crypt(
                false,
                derivePushKey(pairingKey),
                sealed.copyOfRange(0, nonceBytes),
                sealed.copyOfRange(nonceBytes, sealed.size),
                Crypto.lp(Crypto.label("push"), pairingId),
            )
        } catch (_: Exception) {
            // Tag, AAD and key mismatches all surface as this one reason.
            throw Failure("authenticationFailed")
        }
        val obj = try {
            // REPORT makes invalid UTF-8 throw instead of being replaced, so it ends up as
            // badContent.
            JSONObject(Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(opened)).toString())
        } catch (_: Throwable) {
            null
        } ?: throw Failure("badContent")
        // Missing or non-string fields are badContent. Empty strings pass here and are replaced by
        // fallbacks in read.
        fun text(key: String): String = obj.opt(key) as? String ?: throw Failure("badContent")
        val sessionValue = obj.opt("sessionId")
        // An absent or JSON-null sessionId gives null. Any other non-string value rejects the
        // whole content.
        val sessionId = if (sessionValue != null && sessionValue != JSONObject.NULL) {
            sessionValue as? String ?: throw Failure("badContent")
        } else {
            null
        }
        return PushContent(text("kind"), text("title"), text("body"), sessionId)
    }

    /** The per-pairing push content key. */
    fun derivePushKey(pairingKey: ByteArray): ByteArray =
        Crypto.hkdf(pairingKey, ByteArray(0), Crypto.lp(Crypto.label("push")), 32)

    /** Seal (AAD-bound AEAD), the inverse of [open]. */
    @Throws(Failure::class)
    internal fun seal(pairingKey: ByteArray, pairingId: String, plaintext: ByteArray, nonce: ByteArray): ByteArray {
        // Only plaintext is limited. The output is 12 + plaintext + 16 bytes, so at most 2076
        // bytes.
        if (plaintext.size > maxPlaintextBytes) throw Failure("tooLarge")
        // The nonce must be 12 bytes and never reused under the same pairing key.
        return nonce + Crypto.crypt(
            true,
            derivePushKey(pairingKey),
            nonce,
            plaintext,
            Crypto.lp(Crypto.label("push"), pairingId),
        )
    }

    /** register_push request body. */
    @Throws(JSONException::class)
    fun register(token: String?): JSONObject =
        JSONObject()
            .put("type", "register_push")
            .put("provider", "fcm")
            .put("token", token ?: JSONObject.NULL)

    /** Extracts (p, c, t) from an FCM data map; null if `p` or `c` is absent or `c` is not base64url. */
    fun sealed(data: Map<String, String>): Triple<String, ByteArray, String?>? {
        // An empty `p` counts as absent. An empty `c` passes and later fails in open as tooShort.
        val p = data["p"]?.takeIf { it.isNotEmpty() } ?: return null
        val c = data["c"] ?: return null
        // unb64 throws on bad input, which is mapped to null here.
        val cBytes = try { Crypto.unb64(c) } catch (_: Throwable) { return null }
        val t = data["t"]?.takeIf { it.isNotEmpty() }
        return Triple(p, cBytes, t)
    }
}
