/*
 * Checks that AvatarCatalogue.verified accepts a catalogue only when its payload string carries an
 * Ed25519 signature from the key matching the given public key, and that it then reads the
 * characters out of that payload. The test plays the gateway itself: it makes a fresh key pair and
 * wraps payload and signature in the same JSON envelope that verified reads. An altered payload
 * and a signature from another key must both end in AvatarDownloadError.
 */
package com.mireto.companion.data

import java.security.SecureRandom
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The signed catalogue, with the test playing the gateway that signs it. */
class AvatarCatalogueTest {
    /**
     * A new random private key for each test instance; its public half is what verified is given
     * as the gateway's key.
     */
    private val key = Ed25519PrivateKeyParameters(SecureRandom())

    /**
     * Signs the payload's bytes and returns the envelope as bytes: a JSON object with the payload
     * as a string and the signature in base64.
     */
    private fun signed(payload: String, by: Ed25519PrivateKeyParameters = key): ByteArray {
        val bytes = payload.toByteArray()
        val signature = Ed25519Signer().run { init(true, by); update(bytes, 0, bytes.size); generateSignature() }
        return JSONObject().put("payload", payload)
            .put("signature", Base64.getEncoder().encodeToString(signature)).toString().toByteArray()
    }

    /**
     * One avatar whose base package is split into two parts, 40 + 30 bytes, adding up to the
     * package's 70.
     */
    private val payload = """{"version":2,"release":"r7","publishedAt":"2025-05-01T10:00:00Z","avatars":{"zoe":
        {"name":"Zoe","assetRevision":"zoe-3","mac":{"base":{"file":"zoe.gla","format":"gla-pack-v1","bytes":70,
        "sha256":"${"a".repeat(64)}","parts":[{"file":"zoe.gla.p000","bytes":40,"sha256":"${"b".repeat(64)}"},
        {"file":"zoe.gla.p001","bytes":30,"sha256":"${"c".repeat(64)}"}]}}}}}"""

    @Test fun signedCatalogueIsReadAndAlteredOrForeignOnesAreRefused() {
        val catalogue = AvatarCatalogue.verified(signed(payload), key.generatePublicKey())
        val zoe = catalogue.characters.getValue("zoe")
        assertEquals("zoe-3", zoe.assetRevision)
        // The parts come back in the order the catalogue lists them.
        assertEquals(listOf("zoe.gla.p000", "zoe.gla.p001"), zoe.base.parts.map { it.file })

        // The payload changed after signing: another name than the one signed.
        val altered = String(signed(payload)).replace("Zoe", "Zed").toByteArray()
        // The swap happens inside the envelope, so the signature still covers "Zoe" while the
        // payload now says "Zed".
        assertThrows(AvatarDownloadError::class.java) { AvatarCatalogue.verified(altered, key.generatePublicKey()) }
        // Signed, but by a key that isn't the gateway's.
        val foreign = signed(payload, Ed25519PrivateKeyParameters(SecureRandom()))
        // A valid signature, but from an unrelated key, so it doesn't match the public key given
        // to verified.
        assertThrows(AvatarDownloadError::class.java) { AvatarCatalogue.verified(foreign, key.generatePublicKey()) }
    }
}
