package com.mireto.companion.voice.live

/**
 * Tricks from the puppy's animation library, picked by state id.
 */
object PuppyTrick {
    /**
     * id is the state id that the has predicates are asked about; title is the menu label.
     */
    data class Trick(val id: String, val title: String)

    /** The core trick catalog, in menu order. */
    val menu: List<Trick> =
        listOf(
            Trick("wave", "Wave"),
            Trick("sit", "Sit"),
            Trick("give-paw", "Give paw"),
            Trick("roll-over", "Roll over"),
            Trick("beg", "Beg"),
            Trick("chase-tail", "Chase tail"),
            Trick("hip-hop-dance", "Dance"),
            Trick("backflip", "Backflip"),
            Trick("nap", "Nap"),
            Trick("heart-gesture", "Heart"),
        )

    /** Extra tricks, offered when the installed puppy has them. */
    val extras: List<Trick> =
        listOf(
            Trick("pounce", "Pounce"),
            Trick("paw-bat", "Paw bat"),
            Trick("groom", "Groom"),
            Trick("arch-stretch", "Stretch"),
            Trick("slow-blink", "Slow blink"),
        )

    /** Beats reacting to a touch on the puppy's screen. */
    val pokes: List<String> =
        listOf("happy-jump-female", "shake-off", "victory-fist-pump", "play-bow", "paw-bat")

    /**
     * A flurry is four taps within 2.5 s. Taps at 0, 800, 1600 and 2500 ms qualify, since 2500 − 0
     * = 2500 ≤ 2500.
     */
    const val FLURRY_TAPS = 4
    const val FLURRY_WINDOW_MS = 2_500L

    /** The beat for being petted. */
    const val PETTED = "happy-sway-standing"

    /** The tricks the pet's puppy can actually perform, in menu order. */
    fun menu(has: (String) -> Boolean): List<Trick> = (menu + extras).filter { has(it.id) }

    /**
     * The beat for one touch on the puppy's screen: a poke beat when the puppy has one of its own,
     * otherwise a cheer. Avoids repeating [after] when another beat is available, and falls back to
     * the declared pokes when the puppy carries neither kind.
     */
    fun poke(after: String, has: (String) -> Boolean = { it != "paw-bat" }): String {
        // Any one of these three beats switches the whole pool to pokes; otherwise the puppy
        // cheers.
        val pool = if (listOf("shake-off", "play-bow", "paw-bat").any(has)) pokes else cheers
        // When the puppy has nothing in the chosen pool, all pokes come back unfiltered, so the
        // result need not be one it has.
        val candidates = pool.filter(has).ifEmpty { pokes }
        // [after] is returned again only when it is the sole candidate.
        return candidates.filter { it != after }.randomOrNull()
            ?: candidates.firstOrNull()
            ?: pokes[0]
    }

    /** The beat that wakes a sleepy puppy; shake-off as the fallback. */
    fun wake(has: (String) -> Boolean): String =
        listOf("shake-off", "arch-stretch", "happy-jump-female").firstOrNull(has) ?: "shake-off"

    /** A flurry: the last [FLURRY_TAPS] pokes landed inside [FLURRY_WINDOW_MS]. */
    fun isFlurry(taps: List<Long>): Boolean =
        taps.size >= FLURRY_TAPS &&
            taps.last() - taps[taps.size - FLURRY_TAPS] <= FLURRY_WINDOW_MS

    /**
     * Used by poke only for puppies lacking shake-off, play-bow and paw-bat.
     */
    val cheers: List<String> =
        listOf(
            "happy-jump-female",
            "victory-fist-pump",
            "cheer-with-one-hand-up",
            "victory-cheer",
            "half-squat-with-thumb-up",
        )

    /** The first greeting beat this puppy can perform; null when it has none of them. */
    fun greeting(has: (String) -> Boolean): String? =
        listOf("wave", "cheer-with-one-hand-up", "formal-bow", "heart-gesture").firstOrNull(has)

    /** The first petting beat this puppy can perform; null when it has none of them. */
    fun petting(has: (String) -> Boolean): String? =
        listOf("happy-sway-standing", "joyful-sway", "funny-dancing-1").firstOrNull(has)

    /** The first thankful beat this puppy can perform; null when it has none of them. */
    fun thanks(has: (String) -> Boolean): String? =
        listOf("heart-gesture", "formal-bow", "half-squat-with-thumb-up").firstOrNull(has)
}
