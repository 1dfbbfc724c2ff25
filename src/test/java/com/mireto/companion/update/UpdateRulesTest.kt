/*
 * Checks AppReleases' decision whether to offer a release and which patch fits the installed
 * build. It then has BsPatch rebuild a six-byte file from a hand-built BSDIFF40 patch whose
 * control, diff and extra blocks are each bzip2-compressed.
 */
package com.mireto.companion.update

import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The update rules that need no server: which release is offered, and applying a patch. */
class UpdateRulesTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Release 3 has two patches: one from version 1 with a base hash of d's, and one from version
     * 2 with a base hash of upper-case B's.
     */
    private val release = AppReleases.parse(
        """{"versionCode":3,"versionName":"1.2.0","url":"https://dl.example/3.apk","size":1000,
        "sha256":"${"a".repeat(64)}","patches":[
        {"fromVersionCode":1,"size":100,"sha256":"${"c".repeat(64)}","baseSha256":"${"d".repeat(64)}","url":"https://dl.example/1-3.patch"},
        {"fromVersionCode":2,"size":100,"sha256":"${"c".repeat(64)}","baseSha256":"${"B".repeat(64)}","url":"https://dl.example/2-3.patch"}]}"""
    )

    @Test fun newerReleaseIsOfferedUnlessInstalledOrDismissed() {
        assertEquals(AppReleases.Decision.UpToDate, AppReleases.decide(release, 3, null, userInitiated = true))
        // Installed 2 with no third argument is offered. With 3 as the third argument, the
        // automatic check gives Skipped, while a user-initiated one still offers the release.
        assertEquals(AppReleases.Decision.Offer, AppReleases.decide(release, 2, null, userInitiated = false))
        assertEquals(AppReleases.Decision.Skipped, AppReleases.decide(release, 2, 3, userInitiated = false))
        assertEquals(AppReleases.Decision.Offer, AppReleases.decide(release, 2, 3, userInitiated = true))
    }

    @Test fun patchMatchesInstalledVersionAndHash() {
        // The lower-case b hash finds the version 2 patch, whose base hash is upper case, so the
        // match is expected to ignore case. The d hash belongs only to the version 1 patch, so
        // version 2 with it finds nothing.
        assertEquals("https://dl.example/2-3.patch", AppReleases.patchFor(release, 2, "b".repeat(64))?.url)
        assertNull(AppReleases.patchFor(release, 2, "d".repeat(64)))
    }

    @Test fun bsdiffPatchRebuildsNewBytes() {
        val old = folder.newFile().apply { writeBytes("abcdef".toByteArray()) }
        // Two control triples: add 3 (unchanged "abc"), copy "XYZ", seek back 3; then add 3 with
        // the last byte raised by one ("abd").
        val control = listOf(3L, 3L, -3L, 3L, 0L, 0L).map(::offtout).reduce(ByteArray::plus)
        // Diff bytes are added to the old bytes: 0,0,0 keeps "abc", and 0,0,1 turns the second
        // "abc" into "abd". The extra block supplies "XYZ".
        val blocks = listOf(control, byteArrayOf(0, 0, 0, 0, 0, 1), "XYZ".toByteArray()).map(::bzip2)
        val patch = folder.newFile().apply {
            // The header is the magic, the compressed control length, the compressed diff length,
            // then the new size of 9 ("abc" + "XYZ" + "abd").
            writeBytes("BSDIFF40".toByteArray() + offtout(blocks[0].size.toLong()) + offtout(blocks[1].size.toLong()) +
                offtout(9) + blocks.reduce(ByteArray::plus))
        }
        val out = ByteArrayOutputStream()
        BsPatch.apply(old, patch, out)
        assertEquals("abcXYZabd", out.toString(Charsets.US_ASCII))
    }

    /**
     * Sign and magnitude in 8 little-endian bytes: -3 becomes 03 00 00 00 00 00 00 80.
     */
    private fun offtout(value: Long) = ByteArray(8) { ((Math.abs(value) shr (8 * it)) and 0xff).toByte() }
        .also { if (value < 0) it[7] = (it[7].toInt() or 0x80).toByte() }

    private fun bzip2(bytes: ByteArray) =
        ByteArrayOutputStream().also { out -> BZip2CompressorOutputStream(out).use { it.write(bytes) } }.toByteArray()
}
