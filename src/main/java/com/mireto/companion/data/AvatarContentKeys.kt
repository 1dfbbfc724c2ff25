package com.mireto.companion.data

import com.mireto.companion.data.AvatarKeepsakes.Companion.matches
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * The avatar store's per-object content keys. They are fetched from the gateway's
 * `/authorize` endpoint and live in the gateway's [Vault] slot as a JSON dict
 * (file id → key hex).
 */
object AvatarContentKeys {
    /** The [Vault] name for the avatar keys. */
    const val VAULT = "avatar-keys"

    /** The keys already handed back for [gateway], or empty when none / unreadable. */
    fun stored(vault: Vault, gateway: AvatarGateway): Map<String, String> =
        runCatching { vault.get(gateway.id)?.toByteArray()?.let(::validated) }
            .getOrNull() ?: emptyMap()

    /** Keeps the keys for [gateway]; throws [AvatarDownloadError] when they can't be. */
    fun store(vault: Vault, keys: Map<String, String>, gateway: AvatarGateway) {
        // Any failure to serialise or write becomes an AvatarDownloadError that carries only the
        // cause's class name.
        try {
            vault.put(gateway.id, JSONObject(keys).toString())
        } catch (error: Exception) {
            throw AvatarDownloadError("Couldn't keep the avatar keys (${error.javaClass.simpleName}).")
        }
    }

    /**
     * Throws [AvatarDownloadError] when [data] isn't a `/authorize` hand-off dict:
     * every value must be a string, every key a lowercase id and every value a
     * 64-digit hex key.
     */
    fun validated(data: ByteArray): Map<String, String> {
        val invalid = AvatarDownloadError("Invalid content keys.")
        val json = json(data) ?: throw invalid
        // Collected first so the LinkedHashMap keeps the keys in the order they appear in the
        // JSON.
        val keys = json.keys().asSequence().toList()
        val result = LinkedHashMap<String, String>(keys.size)
        for (key in keys) {
            // A JSON null or any non-string value rejects the whole map.
            result[key] = json.opt(key) as? String ?: throw invalid
        }
        // An empty map unlocks nothing.
        if (result.isEmpty()) throw invalid
        // The pattern checks run only after every value is known to be a string. A 64-digit hex
        // value is a 32-byte key.
        for ((key, value) in result) {
            if (!matches(key, "^[-a-z0-9]+$") || !matches(value, "^[a-f0-9]{64}$")) throw invalid
        }
        return result
    }

    /**
     * Opens an `/authorize` session on a paid [token] and unwraps the keys for
     * the whole avatar store. The keys come back wrapped with RSA OAEP-SHA256
     * over a transient device key, so only this install can open the wrap.
     */
    suspend fun authorize(token: String, transport: AvatarTransport): Map<String, String> {
        // Generating the key pair is CPU work, so it runs on Dispatchers.Default.
        val pair = withContext(Dispatchers.Default) {
            runCatching {
                // A 2048-bit modulus gives 256-byte ciphertexts. OAEP-SHA256 then caps the
                // plaintext at 256 - 2·32 - 2 = 190 bytes.
                KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            }.getOrNull()
        } ?: throw AvatarDownloadError("Couldn't prepare avatar downloads.")
        val rsa = pair.public as? RSAPublicKey ?: throw AvatarDownloadError("Couldn't prepare avatar downloads.")
        // The public key is sent as base64 of DER SubjectPublicKeyInfo.
        val body = JSONObject()
            .put("publicKey", Base64.getEncoder().encodeToString(rsaSPKI(pkcs1(rsa))))
            .toString()
        // HTTP failures are reported as a failed unlock rather than a failed download.
        val response = try {
            transport.data(transport.gateway.url("authorize"), token, limit = 2048, post = body.toByteArray())
        } catch (error: AvatarDownloadError) {
            val msg = error.message.orEmpty()
            // Only HTTP-status errors are reworded. For example, "Avatar download failed (HTTP
            // 403)" becomes "Couldn't unlock avatar downloads (HTTP 403)". Other errors pass
            // through unchanged.
            if (!msg.startsWith("Avatar download failed (HTTP")) throw error
            throw AvatarDownloadError(msg.replace("Avatar download failed", "Couldn't unlock avatar downloads"))
        }
        val content = runCatching {
            // A missing body, non-JSON data or a non-string wrappedKeys throws here. runCatching
            // maps each of these to "Invalid avatar authorization."
            val wrapped = Base64.getDecoder().decode(json(response)!!.opt("wrappedKeys") as String)
            val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
                // The explicit spec pins both the digest and MGF1 to SHA-256 instead of leaving
                // them to provider defaults. The wrap must use the same pair.
                init(Cipher.DECRYPT_MODE, pair.private, OAEPParameterSpec(
                    "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT,
                ))
            }
            cipher.doFinal(wrapped)
        }.getOrNull()?.let(::validated) ?: throw AvatarDownloadError("Invalid avatar authorization.")
        return content
    }

    /** DER `SEQUENCE { INTEGER n, INTEGER e }` — the wrap's PKCS#1 public key. */
    fun pkcs1(key: RSAPublicKey): ByteArray = der(0x30,
        der(0x02, key.modulus.toByteArray()) + der(0x02, key.publicExponent.toByteArray()))

    /** The SPKI: `SEQUENCE { rsaEncryption OID, BIT STRING pkcs1 }`. */
    fun rsaSPKI(pkcs1: ByteArray): ByteArray = der(0x30,
        byteArrayOf(0x30, 0x0d, 0x06, 0x09, 0x2a, 0x86.toByte(), 0x48, 0x86.toByte(),
            0xf7.toByte(), 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00) +
            der(0x03, byteArrayOf(0x00) + pkcs1))

    /**
     * Writes tag, length, body. Lengths under 0x80 take one byte. A 257-byte modulus INTEGER gets
     * the header 0x02 0x82 0x01 0x01.
     */
    private fun der(tag: Int, body: ByteArray): ByteArray = ByteArrayOutputStream().run {
        write(tag)
        if (body.size < 0x80) write(body.size) else {
            // BigInteger adds a sign byte when the top bit is set: 200 comes out as 0x00 0xC8. DER
            // length bytes are unsigned, so that byte is dropped, giving 0x81 0xC8.
            val len = BigInteger.valueOf(body.size.toLong()).toByteArray().dropWhile { it.toInt() == 0 }
            write(0x80 or len.size); write(len.toByteArray())
        }
        write(body)
        toByteArray()
    }
}
