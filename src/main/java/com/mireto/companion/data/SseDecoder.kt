package com.mireto.companion.data

/** A minimal server-sent-events decoder: enough for the streaming response. */
class SseDecoder(private val onEvent: (data: String) -> Unit) {
    private val data = ArrayList<String>()
    private var size = 0
    var eventName: String = "message"
        private set

    fun line(line: String) {
        if (line.isEmpty()) {
            flush()
            return
        }
        if (line.startsWith("event:")) {
            eventName = line.substring(6).trim()
        }
        if (line.startsWith("data:")) {
            // Cap a single event so one malicious or misconfigured stream cannot allocate without bound.
            size += line.length
            // The cap counts whole line characters, including the "data:" prefix, and resets at
            // each flush.
            require(size <= 8 * 1024 * 1024) { "This reply event is too large." }
            data.add(line.substring(5).removePrefix(" "))
        }
        // id:/retry: fields are ignored.
    }

    fun flush() {
        if (data.isNotEmpty()) {
            // onEvent runs before eventName is reset, so the callback still sees this event's
            // name.
            onEvent(data.joinToString("\n"))
            data.clear()
        }
        size = 0
        eventName = "message"
    }
}
