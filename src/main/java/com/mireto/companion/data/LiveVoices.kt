package com.mireto.companion.data

// The voices offered for live conversations, best first.
object LiveVoices {
    const val default = "marin"

    val all = listOf(
        "marin", "beacon", "bossa", "cinder", "delta", "gleam",
        "meridian", "quartz", "ripple", "stone", "tempo", "vesper", "willow",
    )

    /**
     * Only the first letter is uppercased, so "marin" gives "Marin"; an empty string stays empty.
     */
    fun title(voice: String): String =
        voice.take(1).uppercase() + voice.drop(1)

    // Returns the voice if it is on the list, null otherwise.
    fun valid(voice: String?): String? = voice?.takeIf { it in all }
}
