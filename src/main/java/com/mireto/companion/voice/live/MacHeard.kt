package com.mireto.companion.voice.live

import com.mireto.companion.remote.RemoteMessage

/** Rules for the messages a call shows, as pure functions. */
object MacHeard {
    /** Whether both lists match by id, role and plain text at every position. */
    fun same(a: List<RemoteMessage>, b: List<RemoteMessage>): Boolean =
        a.size == b.size && a.indices.all { i ->
            a[i].id == b[i].id && a[i].role == b[i].role && a[i].plainText == b[i].plainText
        }

    /** The messages the call shows: [heard] layered over [messages], by id. */
    fun showing(heard: List<RemoteMessage>, messages: List<RemoteMessage>): List<RemoteMessage> {
        // With nothing heard, the given list itself is returned rather than a copy.
        if (heard.isEmpty()) return messages
        val shown = messages.toMutableList()
        // For duplicate ids, `putIfAbsent` keeps the first position, so heard updates land on the
        // first occurrence.
        val indexById = LinkedHashMap<String, Int>().apply { shown.forEachIndexed { i, m -> putIfAbsent(m.id, i) } }
        for (m in heard) {
            val i = indexById[m.id]
            if (i != null) {
                // Parts are compared by their string forms. Only the parts are replaced, and the
                // shown message keeps its other fields.
                if (shown[i].parts.map { it.toString() } != m.parts.map { it.toString() }) {
                    shown[i] = shown[i].copy(parts = m.parts)
                }
            } else {
                // Unknown ids are appended in heard order and indexed, so a later heard message
                // with the same id updates this one.
                indexById[m.id] = shown.size
                shown.add(m)
            }
        }
        return shown
    }
}
