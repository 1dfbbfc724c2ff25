package com.mireto.companion.voice.live

import java.util.Base64

class LiveSendQueue {
    companion object {
        /** One second of PCM16 at 24 kHz, the most audio one append event carries. */
        const val CHUNK_LIMIT = 24_000 * 2

        /** Bounded to eight seconds. Returns false when more audio is queued than that. */
        const val AUDIO_LIMIT = 24_000 * 2 * 8

        /** The most items, audio and events alike, the queue holds. */
        const val ITEM_LIMIT = 256

        const val BYTES_PER_SECOND = 24_000 * 2
    }

    interface Item {
        val text: String

        class Audio(val pcm: ByteArray) : Item {
            override val text: String
                get() = """{"type":"session.input_audio.append","audio":"${Base64.getEncoder().encodeToString(pcm)}"}"""
        }

        data class Event(override val text: String) : Item
    }

    val items = mutableListOf<Item>()
    private var inFlight = false

    var audioBytes = 0
        private set

    fun appendAudio(pcm: ByteArray): Boolean {
        // Checked before joining, so a refused chunk leaves the queue and audioBytes unchanged.
        if (audioBytes + pcm.size > AUDIO_LIMIT) return false
        val lastAudio = items.lastOrNull() as? Item.Audio
        // The only queued item may already be sending when more audio arrives.
        // Coalescing into it would make the outgoing event's ownership ambiguous.
        val safeToJoin = lastAudio != null &&
            !(inFlight && items.size == 1) &&
            lastAudio.pcm.size + pcm.size <= CHUNK_LIMIT
        if (safeToJoin) {
            items[items.lastIndex] = Item.Audio(lastAudio.pcm + pcm)
        } else {
            // Only a new item counts against ITEM_LIMIT; joining into the last item never does.
            if (items.size >= ITEM_LIMIT) return false
            items += Item.Audio(pcm)
        }
        audioBytes += pcm.size
        return true
    }

    fun appendEvent(text: String): Boolean {
        if (items.size >= ITEM_LIMIT) return false
        items += Item.Event(text)
        return true
    }

    /**
     * Hands out the head item without removing it. Only one item is in flight at a time, so
     * further calls return null until sent() is called.
     */
    fun next(): Item? {
        if (inFlight) return null
        val item = items.firstOrNull() ?: return null
        inFlight = true
        return item
    }

    /**
     * Drops the in-flight head and releases its audio from the byte budget. Does nothing unless
     * next() handed out an item.
     */
    fun sent() {
        if (!inFlight) return
        inFlight = false
        val item = items.removeAt(0)
        if (item is Item.Audio) audioBytes -= item.pcm.size
    }
}
