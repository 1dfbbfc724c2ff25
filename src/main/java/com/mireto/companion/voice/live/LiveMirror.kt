package com.mireto.companion.voice.live

import com.mireto.companion.data.PhoneMessage

/**
 * Turns the chats a call touches into one transcript, ordered by each chat's
 * key; chats with equal keys keep their input order.
 */
object LiveMirror {
    /**
     * Stable by input position: keys 2.0, 1.0, 2.0 come out as the second, first, third.
     */
    fun ordered(items: List<Pair<Double, List<PhoneMessage>>>): List<PhoneMessage> =
        items.withIndex()
            .sortedWith(compareBy({ it.value.first }, { it.index }))
            .flatMap { it.value.second }
}
