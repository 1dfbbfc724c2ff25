package com.mireto.companion.remote

import java.io.IOException
import kotlin.text.Regex

/**
 * Incremental decoder for the Mac's SSE stream. Events end only at blank lines
 * and are scanned once. Comment lines and fields other than event and data are
 * ignored.
 */
class MacSseParser(private val limit: Int = 8 * 1024 * 1024) {
    private var buffer = ByteArray(0)
    /**
     * Resume point for the terminator search, so bytes already scanned are not examined again.
     */
    private var scan = 0

    /** Appends bytes and returns the events they complete. */
    fun push(bytes: ByteArray): List<MacSseEvent> {
        val out = mutableListOf<MacSseEvent>()
        buffer += bytes; var start = 0; var search = scan
        // A terminator needs at least two bytes, so the last byte never starts one.
        while (search < buffer.size - 1) {
            val terminator = when {
                buffer[search] == '\n'.code.toByte() && buffer[search + 1] == '\n'.code.toByte() -> 2
                // Only paired LF or paired CRLF ends an event; a blank line made of bare CRs does
                // not.
                search + 3 < buffer.size && buffer[search] == '\r'.code.toByte() && buffer[search + 1] == '\n'.code.toByte() &&
                    buffer[search + 2] == '\r'.code.toByte() && buffer[search + 3] == '\n'.code.toByte() -> 4
                else -> 0
            }
            if (terminator == 0) { search++; continue }
            // The size limit applies to each completed event before it is decoded.
            if (search - start > limit) throw IOException("The Mac sent an oversized stream event.")
            parse(buffer.copyOfRange(start, search))?.let(out::add)
            start = search + terminator; search = start
        }
        // Only the unterminated tail is kept, which may be empty.
        buffer = buffer.copyOfRange(start, buffer.size)
        if (buffer.size > limit) throw IOException("The Mac sent an oversized stream event.")
        // The last three bytes may begin a terminator split across pushes.
        scan = maxOf(0, buffer.size - 3)
        return out
    }

    /**
     * Remaining bytes are decoded as a final event even without a blank line, then the state
     * resets.
     */
    fun finish(): List<MacSseEvent> = listOfNotNull(parse(buffer)).also {
        buffer = ByteArray(0); scan = 0
    }

    private fun parse(bytes: ByteArray): MacSseEvent? {
        var name = "message"; val data = mutableListOf<String>()
        for (line in String(bytes, Charsets.UTF_8).split(eol)) {
            if (line.isEmpty() || line.startsWith(':')) continue
            val field = line.substringBefore(':')
            // A line without a colon is a field with an empty value; only one leading space is
            // stripped.
            val value = if (':' in line) line.substringAfter(':').removePrefix(" ") else ""
            when (field) {
                "event" -> name = value
                "data" -> data += value
            }
        }
        // An event without data lines is dropped, even if it named an event.
        return data.takeIf { it.isNotEmpty() }?.let { MacSseEvent(name, it.joinToString("\n")) }
    }

    private val eol = Regex("\r\n|\n|\r")
}
