package com.mireto.companion.stubs

import java.io.ByteArrayOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream

/**
 * Writes bsdiff patches (BSDIFF40: a 32-byte header, then bzip2 control, diff and extra blocks),
 * the format `update/BsPatch.kt` applies, for the update stand-in's patch files. It matches the
 * new file against the old one at the same offsets only: one control triple whose diff block
 * holds the byte-wise difference over the new file's length, so bytes the two files share become
 * zeros that bzip2 packs away. A valid patch for any pair of files, small when they differ little.
 */
object Bsdiff {
    fun diff(old: ByteArray, new: ByteArray): ByteArray {
        val control = ByteArrayOutputStream().apply {
            write(offtout(new.size.toLong()))
            write(offtout(0))
            write(offtout(new.size.toLong()))
        }.toByteArray()
        // Old bytes past the old file's end count as zero, as BsPatch reads them.
        val diff = ByteArray(new.size) { i -> (new[i] - (if (i < old.size) old[i] else 0)).toByte() }
        val blocks = listOf(control, diff, ByteArray(0)).map(::bzip2)
        return ByteArrayOutputStream().apply {
            write("BSDIFF40".toByteArray(Charsets.US_ASCII))
            write(offtout(blocks[0].size.toLong()))
            write(offtout(blocks[1].size.toLong()))
            write(offtout(new.size.toLong()))
            blocks.forEach(::write)
        }.toByteArray()
    }

    private fun bzip2(bytes: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> BZip2CompressorOutputStream(out).use { it.write(bytes) } }.toByteArray()

    /** bsdiff's 8-byte integer: little-endian magnitude, sign in the top bit of the last byte. */
    private fun offtout(value: Long): ByteArray {
        var magnitude = if (value < 0) -value else value
        val bytes = ByteArray(8)
        for (i in 0 until 8) {
            bytes[i] = (magnitude and 0xff).toByte()
            magnitude = magnitude shr 8
        }
        if (value < 0) bytes[7] = (bytes[7].toInt() or 0x80).toByte()
        return bytes
    }
}
