/*
 * Checks that AvatarPartial keeps only the leading parts of a partial download whose SHA-256
 * matches the catalogue. Here the first 40 bytes match, but the second part holds 8s where 7s were
 * hashed, so one part is kept. The file is cut to 40 bytes, and the running digest covers the
 * first part alone.
 */
package com.mireto.companion.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

/** Resuming a package download: only parts whose hash matches are kept. */
class AvatarPartialTest {
    @Test fun keepsVerifiedPartsAndCutsTheRest() {
        val first = ByteArray(40) { it.toByte() }
        val second = ByteArray(30) { 7 }
        val parts = listOf(
            AvatarCatalogue.Part("zoe.gla.p000", 40, sha256().digest(first).hex()),
            AvatarCatalogue.Part("zoe.gla.p001", 30, sha256().digest(second).hex()),
        )
        // The second part arrived damaged.
        val file = File.createTempFile("zoe-base-", ".partial").apply { writeBytes(first + ByteArray(30) { 8 }) }

        // Building the AvatarPartial truncates the file itself, as the length check below shows.
        val kept = AvatarPartial(file, parts)
        assertEquals(1, kept.parts)
        assertEquals(40L, file.length())
        assertEquals(sha256().digest(first).hex(), kept.whole.digest().hex())
        file.delete()
    }
}
