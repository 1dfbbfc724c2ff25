package com.mireto.companion.data

import java.io.ByteArrayOutputStream
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.zip.Inflater
import org.json.JSONArray
import org.json.JSONObject

/** A JSON object read from UTF-8 bytes, or null when they hold anything else. */
fun json(data: ByteArray): JSONObject? =
    runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrNull()

/** The array's values in order. */
fun JSONArray.items(): List<Any?> = (0 until length()).map { opt(it) }

fun sha256(): MessageDigest = MessageDigest.getInstance("SHA-256")

/** Lowercase hex, two digits a byte. */
fun ByteArray.hex(): String = joinToString("") { "%02x".format(it.toInt() and 0xFF) }

/** The bytes of an even-length hex text, or null when it isn't one. */
fun hexBytes(text: String): ByteArray? {
    if (text.length % 2 != 0) return null
    return ByteArray(text.length / 2) { index ->
        val high = Character.digit(text[index * 2], 16)
        val low = Character.digit(text[index * 2 + 1], 16)
        if (high < 0 || low < 0) return null
        ((high shl 4) or low).toByte()
    }
}

/** Fills [buffer] from [input] until it is full or the file ends; the count read. */
fun readUpTo(input: RandomAccessFile, buffer: ByteArray): Int {
    var filled = 0
    while (filled < buffer.size) {
        val read = input.read(buffer, filled, buffer.size - filled)
        if (read < 0) break
        filled += read
    }
    return filled
}

/** Raw (headerless) deflate data inflated, or null when it is not valid deflate data. */
fun inflateRaw(data: ByteArray): ByteArray? {
    val inflater = Inflater(true)
    return try {
        inflater.setInput(data)
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(64 * 1024)
        while (!inflater.finished()) {
            val count = inflater.inflate(buffer)
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) return null
            out.write(buffer, 0, count)
        }
        out.toByteArray()
    } catch (e: java.util.zip.DataFormatException) {
        null
    } finally {
        inflater.end()
    }
}
