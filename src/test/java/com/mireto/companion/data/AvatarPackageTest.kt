/*
 * Builds a GLAPACK1 package in memory with a random content key, installs it through AvatarStore
 * and reads its entries back through PuppyAssets.load. With a key provider that returns no keys,
 * install throws exactly AvatarPackage.locked. With key "k1" supplied, the manifest reads back
 * byte for byte. After a byte near the file's end is changed and the store is invalidated, the
 * damaged entry loads as null.
 */
package com.mireto.companion.data

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** A protected package made by the test with its own content key, installed and served. */
class AvatarPackageTest {
    /**
     * One 32-byte key serves as both the AES-GCM key for the entries and the HMAC-SHA256 key for
     * the header.
     */
    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /**
     * Maps the header's keyId to the key in hex; the lookup only succeeds because pack writes "k1"
     * as keyId.
     */
    private val keys = mapOf("k1" to key.hex())
    private val manifest = """{"assetRevision":"zoe-3","renderer":"3d","model":"body.gltf"}""".toByteArray()

    /** GLAPACK1: magic, header length, HMAC'd header, then each entry as AES-GCM chunks. */
    private fun pack(files: Map<String, ByteArray>): ByteArray {
        // Entries are written one after another: each is a 12-byte nonce followed by the
        // ciphertext with its 16-byte tag.
        val body = ByteArrayOutputStream()
        // Each entry's offset is the body's size before it is written, so manifest.json starts at
        // 0 and body.gltf right after the manifest's nonce, ciphertext and tag.
        val listed = files.entries.joinToString(",") { (name, data) ->
            """{"name":"$name","size":${data.size},"offset":${body.size()}}""".also {
                val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                // The AAD ties the ciphertext to package id "p1", the entry name, chunk index 0
                // and its size; both files are far under the 1 MiB chunkSize, so each is a single
                // chunk.
                cipher.updateAAD(AvatarPackage.aad("p1", name, 0, data.size))
                body.write(nonce); body.write(cipher.doFinal(data))
            }
        }
        // The header text without its mac: the HMAC is computed over exactly these bytes.
        val signed = """{"id":"p1","keyId":"k1","version":1,"chunkSize":1048576,"files":[$listed],""" +
            """"meta":{"slug":"zoe","tier":"base","assetRevision":"zoe-3"}}"""
        val mac = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(signed.toByteArray()) }
        // Drops the closing brace and appends the mac field, so the header is the HMAC'd text with
        // only the mac added.
        val header = (signed.dropLast(1) + ""","mac":"${mac.hex()}"}""").toByteArray()
        val size = header.size
        // The header length follows the 8-byte magic as four little-endian bytes; a 300-byte
        // header, for example, gives 0x2C, 0x01, 0, 0.
        return "GLAPACK1".toByteArray() + byteArrayOf(size.toByte(), (size shr 8).toByte(), (size shr 16).toByte(), (size shr 24).toByte()) +
            header + body.toByteArray()
    }

    /**
     * The catalogue entry that install receives along with the partial file.
     */
    private val zoe = AvatarCatalogue.Character("zoe", "Zoe", "zoe-3", AvatarCatalogue.Package("zoe.gla", 13, "0".repeat(64), emptyList()))
    private val gateway = AvatarGateway("test", "Test", null, null, null)

    @Test fun installedPackageIsServedAndNeedsItsKeyAndIntactChunks() {
        val root = Files.createTempDirectory("avatars").toFile()
        val packed = pack(mapOf("manifest.json" to manifest, "body.gltf" to "{}".toByteArray()))

        // Without the content key the package stays shut and the download counts as locked.
        val shut = AvatarStore(root, gateway, { emptyMap() })
        val partial = File(root, "zoe.partial").apply { writeBytes(packed) }
        // assertThrows returns the error, which must be the very AvatarPackage.locked value.
        assertThrows(AvatarDownloadError::class.java) { shut.install(partial, "zoe", "base", zoe) }
            .let { assertEquals(AvatarPackage.locked, it) }

        val store = AvatarStore(root, gateway, { keys })
        store.install(partial, "zoe", "base", zoe)
        // The fallback lambda returns null, so the bytes can only have come from the store.
        assertArrayEquals(manifest, PuppyAssets.load("character/zoe/manifest.json", listOf(store)) { null })

        // One flipped ciphertext byte in the last entry: that entry no longer opens.
        val installed = store.file("zoe", "base")
        // The last entry, "{}", takes 30 bytes (12 nonce, 2 ciphertext, 16 tag), so 20 bytes from
        // the end lies inside it and leaves manifest.json untouched.
        installed.writeBytes(installed.readBytes().also { it[it.size - 20] = (it[it.size - 20] + 1).toByte() })
        // Invalidated after the file changes and before the next load, which must then give null
        // for the damaged entry.
        store.invalidate()
        assertNull(PuppyAssets.load("character/zoe/body.gltf", listOf(store)) { null })
        root.deleteRecursively()
    }
}
