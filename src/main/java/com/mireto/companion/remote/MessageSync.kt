/*
 * Checks server timestamps in the form yyyy-MM-dd HH:mm:ss, converts them to epoch millis read as
 * UTC, and shifts them by seconds. It also merges a newer batch of messages into the local list.
 * The anchor function picks the message to sync from: the latest user message that has storedAt,
 * or else the latest message that has one. The merge function replaces that anchor and everything
 * after it with the newer batch.
 */
package com.mireto.companion.remote

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

object MessageSync {


    private val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT)


    fun stamp(value: String?): String? {
        // The length check rejects wrong shapes before parsing. The strict resolver also rejects
        // impossible dates such as Feb 30.
        if (value == null || value.length != 19) return null
        return runCatching { LocalDateTime.parse(value, formatter) }.fold({ value }, { null })
    }

    fun millis(stamp: String): Long? = runCatching { LocalDateTime.parse(stamp, formatter).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrNull()

    fun shift(stamp: String, seconds: Long): String? =
        runCatching { LocalDateTime.parse(stamp, formatter).plusSeconds(seconds).format(formatter) }.getOrNull()


    fun anchor(messages: List<RemoteMessage>): RemoteMessage? =
        messages.lastOrNull { it.isUser && it.storedAt != null }
            ?: messages.lastOrNull { it.storedAt != null }


    fun merge(
        messages: List<RemoteMessage>,
        anchorId: String,
        newer: List<RemoteMessage>,
        complete: Boolean,
    ): List<RemoteMessage>? {
        val at = messages.indexOfFirst { it.id == anchorId }
        // Returns null, leaving the list unchanged, when the batch is incomplete, the anchor is
        // not local, or the server did not return the anchor.
        if (!complete || at < 0) return null
        val answered = newer.any { it.id == anchorId }
        if (!answered) return null
        val returned = newer.map { it.id }.toSet()
        // Keeps only messages before the anchor, dropping any the server returned again and any
        // local- placeholders.
        return messages.take(at)
            .filter { it.id !in returned && !it.id.startsWith("local-") } + newer
    }
}
