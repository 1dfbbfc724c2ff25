package com.mireto.companion.remote

/**
 * Content-level image integrity checks: detects image bytes whose format
 * signature is present but whose end marker is missing.
 */
object ImageBytes {

    /**
     * Kotlin bytes are signed, so masking reads 0xFF as 255 instead of -1.
     */
    private fun Byte.b(): Int = toInt() and 0xFF

    /** The data is too short to be an image, or carries a known image
     *  signature yet its tail marker is gone. */
    fun endsEarly(data: ByteArray): Boolean {
        val n = data.size
        // A non-empty stub shorter than any header counts as cut off.
        if (n < 12) return data.isNotEmpty()
        return when {
            data[0].b() == 0xFF && data[1].b() == 0xD8 -> !jpegEnds(data) // JPEG
            data[0].b() == 0x89 && data[1].b() == 0x50 &&
                data[2].b() == 0x4E && data[3].b() == 0x47 ->
                !contains(data, maxOf(0, n - 64), "IEND".toByteArray()) // PNG
            data[0].b() == 0x47 && data[1].b() == 0x49 && data[2].b() == 0x46 -> {
                // GIF: the 0x3B trailer must appear within the last 16 bytes.
                var foundTrailer = false
                for (j in maxOf(0, n - 16) until n) if (data[j].b() == 0x3B) { foundTrailer = true; break }
                !foundTrailer
            }
            // All twelve header bytes are in range because shorter data returned earlier.
            data[0].b() == 0x52 && data[1].b() == 0x49 && data[2].b() == 0x46 && data[3].b() == 0x46 &&
                data[8].b() == 0x57 && data[9].b() == 0x45 && data[10].b() == 0x42 && data[11].b() == 0x50 -> {
                // RIFF/WEBP: the declared size must reach the end of the file.
                val size = data[4].b().toLong() or (data[5].b().toLong() shl 8) or
                    (data[6].b().toLong() shl 16) or (data[7].b().toLong() shl 24)
                // The size is little-endian and excludes the 8-byte RIFF header, so a declared
                // 1000 needs at least 1008 bytes.
                n < size + 8
            }
            else -> false // unknown container
        }
    }

    /** Walks the JPEG segments; true once EOI is found after SOS, or when the
     *  segment structure is broken. */
    private fun jpegEnds(d: ByteArray): Boolean {
        var i = 2
        // Four bytes are needed to read a marker and its two-byte length.
        while (i + 4 <= d.size) {
            // A missing marker counts as broken structure, so it returns true and the data is not
            // reported as cut off.
            if (d[i].b() != 0xFF) return true
            val m = d[i + 1].b()
            when {
                m == 0xFF -> i += 1                    // fill byte, re-sync
                m == 0xDA -> { // SOS: scan for the EOI marker
                    var h = i
                    // This stops one byte short so that h + 1 stays in range.
                    while (h < d.size - 1) {
                        if (d[h].b() == 0xFF && d[h + 1].b() == 0xD9) return true
                        h++
                    }
                    return false                        // no EOI
                }
                // These markers carry no length field and span exactly two bytes.
                m == 0x01 || m in 0xD0..0xD8 -> i += 2 // standalone, no length
                else -> {
                    val len = (d[i + 2].b() shl 8) or d[i + 3].b()
                    // The length counts its own two bytes but not the marker, hence the 2 + len
                    // step.
                    i += 2 + len
                }
            }
        }
        // With no SOS there is no image data, so the caller treats it as cut off.
        return false // walked to EOF without ever reaching SOS
    }

    private fun contains(d: ByteArray, from: Int, needle: ByteArray): Boolean {
        // If the needle is longer than what remains, the range is empty and the result is false.
        outer@ for (i in from..(d.size - needle.size)) {
            for (k in needle.indices) if (d[i + k] != needle[k]) continue@outer
            return true
        }
        return false
    }
}
