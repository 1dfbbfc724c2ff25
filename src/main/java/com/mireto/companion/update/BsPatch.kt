package com.mireto.companion.update

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream

/**
 * Applies a bsdiff patch (BSDIFF40: a 32-byte header, then bzip2-compressed control, diff and
 * extra blocks) to an old file, writing the new file to the output as it goes.
 */
object BsPatch {
    private const val BUFFER_SIZE = 64 * 1024

    fun apply(old: File, patch: File, output: OutputStream) {
        val header = ByteArray(32)
        DataInputStream(FileInputStream(patch)).use { it.readFully(header) }
        if (String(header, 0, 8, Charsets.US_ASCII) != "BSDIFF40") throw PatchException("Not a bsdiff patch")
        // Header: the compressed sizes of the control and diff blocks, then the new file's size.
        val controlSize = offtin(header, 8)
        val diffSize = offtin(header, 16)
        val newSize = offtin(header, 24)
        if (controlSize < 0 || diffSize < 0 || newSize < 0 || 32 + controlSize + diffSize > patch.length()) {
            throw PatchException("Corrupt patch header")
        }
        RandomAccessFile(old, "r").use { source ->
            block(patch, 32).use { control ->
                block(patch, 32 + controlSize).use { diff ->
                    block(patch, 32 + controlSize + diffSize).use { extra ->
                        val oldSize = source.length()
                        val buffer = ByteArray(BUFFER_SIZE)
                        val base = ByteArray(BUFFER_SIZE)
                        val triple = ByteArray(24)
                        var newPos = 0L
                        var oldPos = 0L
                        while (newPos < newSize) {
                            // Each control triple: bytes to add to the old file, bytes to copy from
                            // the extra block, then how far to move in the old file.
                            read(control, triple, 24)
                            val add = offtin(triple, 0)
                            val copy = offtin(triple, 8)
                            val seek = offtin(triple, 16)
                            if (add < 0 || copy < 0 || newPos + add + copy > newSize) throw PatchException("Corrupt patch")
                            var left = add
                            while (left > 0) {
                                val n = minOf(left, BUFFER_SIZE.toLong()).toInt()
                                read(diff, buffer, n)
                                // Old bytes outside the old file count as zero.
                                val from = maxOf(oldPos, 0L)
                                val to = minOf(oldPos + n, oldSize)
                                if (from < to) {
                                    source.seek(from)
                                    source.readFully(base, 0, (to - from).toInt())
                                    val at = (from - oldPos).toInt()
                                    for (i in 0 until (to - from).toInt()) buffer[at + i] = (buffer[at + i] + base[i]).toByte()
                                }
                                output.write(buffer, 0, n)
                                oldPos += n
                                left -= n
                            }
                            left = copy
                            while (left > 0) {
                                val n = minOf(left, BUFFER_SIZE.toLong()).toInt()
                                read(extra, buffer, n)
                                output.write(buffer, 0, n)
                                left -= n
                            }
                            newPos += add + copy
                            oldPos += seek
                        }
                    }
                }
            }
        }
    }

    /** A bzip2 stream starting at [offset] in the patch. */
    private fun block(patch: File, offset: Long): InputStream {
        val input = FileInputStream(patch).apply { channel.position(offset) }
        return try {
            BZip2CompressorInputStream(BufferedInputStream(input))
        } catch (e: IOException) {
            input.close()
            throw PatchException(e.message ?: "Corrupt patch block")
        }
    }

    /** Reads exactly [size] bytes; a block that ends early throws [EOFException]. */
    private fun read(input: InputStream, buffer: ByteArray, size: Int) {
        var done = 0
        while (done < size) {
            val n = try {
                input.read(buffer, done, size - done)
            } catch (e: IOException) {
                throw PatchException(e.message ?: "Corrupt patch block")
            }
            if (n < 0) throw EOFException("The patch ended early")
            done += n
        }
    }

    /** bsdiff's 8-byte integer: little-endian magnitude, sign in the top bit of the last byte. */
    private fun offtin(bytes: ByteArray, at: Int): Long {
        var value = 0L
        for (i in 7 downTo 0) value = (value shl 8) or (bytes[at + i].toLong() and 0xff)
        val magnitude = value and Long.MAX_VALUE
        return if (value < 0) -magnitude else magnitude
    }
}
