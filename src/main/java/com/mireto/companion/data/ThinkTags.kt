/*
 * Splits streamed text into reasoning and visible content when the stream opens with a think
 * block. push appends each chunk to a buffer and runs a state machine. DETECTING waits until the
 * leading text either starts with the open tag or can no longer become it. REASONING emits
 * thinking deltas while holding back a possible partial closing tag. CONTENT passes everything
 * through as text. finish must follow the last chunk to flush what the buffer still holds.
 */
package com.mireto.companion.data

/**
 * Splits a stream at a leading `<think>`…`</think>` block into reasoning
 * and content deltas.
 */
internal class ThinkTags {
    private var mode = Mode.DETECTING
    private var buffer = ""

    fun push(chunk: String): List<WireDelta> {
        buffer += chunk
        val out = mutableListOf<WireDelta>()
        loop@ while (true) {
            when (mode) {
                Mode.DETECTING -> {
                    // Leading whitespace before the tag is discarded once the tag is found.
                    val trimmed = buffer.trimStart()
                    when {
                        trimmed.startsWith(OPEN) -> {
                            buffer = trimmed.drop(OPEN.length)
                            mode = Mode.REASONING
                        }
                        // A whitespace-only buffer also waits here; for example, "<thi" waits,
                        // while "<tx" switches to CONTENT and is emitted untrimmed.
                        OPEN.startsWith(trimmed) -> break@loop // might still be the tag
                        else -> mode = Mode.CONTENT
                    }
                }
                Mode.REASONING -> {
                    val close = buffer.indexOf(CLOSE)
                    if (close >= 0) {
                        if (close > 0) out += WireDelta(thinking = buffer.take(close))
                        // Line breaks right after the closing tag are dropped so content does not
                        // start with blank lines.
                        buffer =
                            buffer.drop(close + CLOSE.length).trimStart('\n', '\r')
                        mode = Mode.CONTENT
                    } else {
                        // Hold back the longest possible partial closing tag.
                        val keep = (CLOSE.length - 1 downTo 1).firstOrNull { buffer.endsWith(CLOSE.take(it)) } ?: 0
                        val ready = buffer.dropLast(keep)
                        if (ready.isNotEmpty()) out += WireDelta(thinking = ready)
                        buffer = buffer.takeLast(keep)
                        break@loop
                    }
                }
                Mode.CONTENT -> {
                    if (buffer.isNotEmpty()) out += WireDelta(text = buffer)
                    buffer = ""
                    break@loop
                }
            }
        }
        return out
    }

    fun finish(): List<WireDelta> {
        if (buffer.isEmpty()) return emptyList()
        // A tag prefix still held in DETECTING, such as "<thi", is flushed as text.
        val delta = if (mode == Mode.REASONING) WireDelta(thinking = buffer)
        else WireDelta(text = buffer)
        buffer = ""
        return listOf(delta)
    }

    private enum class Mode { DETECTING, REASONING, CONTENT }

    private companion object {
        const val OPEN = "<think>"
        const val CLOSE = "</think>"
    }
}
