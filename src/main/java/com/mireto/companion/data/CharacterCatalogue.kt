/*
 * Turns a JSON payload into an immutable character catalogue: lists of clips, poses, choices and
 * textures, a map of current selections, and an optional studio block. Top-level parse feeds each
 * list through items and parseEntries, while Studio.parse handles the nested studio object with
 * parseNamed and parseText. Malformed pieces are dropped or replaced with defaults rather than
 * failing, and only a non-object root yields null.
 */
package com.mireto.companion.data

import org.json.JSONArray
import org.json.JSONObject

data class CharacterCatalogue(
    val clips: List<Clip> = emptyList(),
    val poses: List<Choice> = emptyList(),
    val outfits: List<Choice> = emptyList(),
    val props: List<Choice> = emptyList(),
    val accessories: List<Choice> = emptyList(),
    val expressions: List<Choice> = emptyList(),
    val lighting: List<Choice> = emptyList(),
    val textures: List<Texture> = emptyList(),
    val current: Map<String, String> = emptyMap(),
    val studio: Studio? = null
) {
    data class Clip(val id: String, val label: String, val category: String)
    data class Choice(
        val id: String,
        val label: String,
        val swatches: List<String> = emptyList(),
        val glyph: String = "",
        val section: String = ""
    )
    data class Texture(val id: String, val label: String, val slot: String)

    /**
     * Studio defaults mirror the fallbacks used by Studio.parse, so a missing talk block gives
     * "expressive" and "motion" and full opacity.
     */
    data class Studio(
        val looks: Looks = Looks(),
        val poses: Poses? = null,
        val talkMode: String = "expressive",
        val talkStyle: String = "motion",
        val opacity: Double = 1.0
    ) {
        data class Looks(
            val builtins: List<Choice> = emptyList(),
            val mine: List<Choice> = emptyList(),
            val wearing: String = "",
            val previewing: Boolean = false,
            val busy: Boolean = false
        )

        data class Poses(
            val library: List<Choice> = emptyList(),
            val sections: List<String> = emptyList(),
            val mine: List<Choice> = emptyList(),
            val current: String = "",
            val holding: Boolean = false,
            val canSave: Boolean = false,
            val busy: Boolean = false
        )

        companion object {
            /**
             * A missing looks object still produces Looks with empty lists, because
             * parseNamed(null) goes through items and returns an empty list. A missing poses
             * object leaves poses null.
             */
            fun parse(value: Any?): Studio? {
                val dict = value as? JSONObject ?: return null
                val looks = dict.opt("looks") as? JSONObject
                val poses = dict.opt("poses") as? JSONObject
                val talk = dict.opt("talk") as? JSONObject
                // A non-number becomes 1.0. NaN or infinity also becomes 1.0 below, and finite
                // values are clamped, e.g. 0.02 becomes 0.1 and 3 becomes 1.0.
                val opacity = (dict.opt("opacity") as? Number)?.toDouble() ?: 1.0
                return Studio(
                    Looks(
                        builtins = parseNamed(looks?.opt("builtins")),
                        mine = parseNamed(looks?.opt("mine")),
                        wearing = parseText(looks, "wearing"),
                        previewing = looks?.opt("previewing") == true,
                        busy = looks?.opt("busy") == true
                    ),
                    poses?.let {
                        // The boolean flags here and in Looks are set only by a JSON boolean true;
                        // a string "true" or the number 1 compares unequal and gives false.
                        // Sections keep only the first 12 array slots, then drop non-strings, so
                        // fewer than 12 can remain.
                        Poses(
                            library = parseNamed(it.opt("library")),
                            sections = items(it.opt("sections")).take(12).mapNotNull { value -> (value as? String)?.let { section -> graphemePrefix(section, 40) } },
                            mine = parseNamed(it.opt("mine")),
                            current = parseText(it, "current"),
                            holding = it.opt("holding") == true,
                            canSave = it.opt("canSave") == true,
                            busy = it.opt("busy") == true
                        )
                    },
                    talk?.let { parseText(it, "mode") }?.ifEmpty { "expressive" } ?: "expressive",
                    talk?.let { parseText(it, "style") }?.ifEmpty { "motion" } ?: "motion",
                    if (opacity.isFinite()) opacity.coerceIn(0.1, 1.0) else 1.0
                )
            }

            /**
             * The 200 cap is applied before filtering, so invalid entries still count toward it.
             * Entries that are not objects, or whose id is empty or fails the graphemeCount limit
             * of 120, are skipped.
             */
            private fun parseNamed(value: Any?): List<Choice> = items(value).take(200).mapNotNull { item ->
                val dict = item as? JSONObject ?: return@mapNotNull null
                val id = (dict.opt("id") as? String)?.takeIf { it.isNotEmpty() && graphemeCount(it) <= 120 }
                    ?: return@mapNotNull null
                // A missing or blank name falls back to the id, e.g. {"id":"a1","name":"  "} gives
                // the label "a1".
                val name = graphemePrefix((dict.opt("name") as? String).orEmpty().trim().ifEmpty { id }, 80)
                // Glyph is "" only when the key is absent; a present but unknown or non-string
                // glyph becomes "stand".
                Choice(
                    id,
                    name,
                    swatches(dict.opt("swatches")),
                    if (dict.has("glyph")) glyph(dict.opt("glyph")) else "",
                    graphemePrefix((dict.opt("section") as? String).orEmpty(), 40)
                )
            }

            /**
             * Non-string or missing values become an empty string before graphemePrefix is
             * applied.
             */
            private fun parseText(dict: JSONObject?, key: String): String =
                graphemePrefix((dict?.opt(key) as? String).orEmpty(), 160)
        }
    }

    companion object {
        val glyphs = setOf(
            "stand", "still", "think", "point", "wave", "bigwave", "bow", "sit", "lie", "walk", "jump", "dance", "confuse", "heart"
        )

        /**
         * Matching is case-sensitive against glyphs, so "wave" is kept but "Wave" or 5 becomes
         * "stand".
         */
        fun glyph(value: Any?): String = (value as? String)?.takeIf { it in glyphs } ?: "stand"

        /**
         * Filtering happens before take, so up to four valid "#RRGGBB" strings survive, e.g.
         * ["#ff0000","red","#00FF00"] yields two swatches.
         */
        fun swatches(value: Any?): List<String> =
            items(value).filterIsInstance<String>().filter { it.matches(Regex("^#[0-9A-Fa-f]{6}$")) }.take(4)

        fun parse(value: Any?): CharacterCatalogue? {
            val dict = value as? JSONObject ?: return null
            // Only string values are copied into current; numbers, objects and nulls under a key
            // are omitted.
            val current = (dict.opt("current") as? JSONObject)?.let { ref ->
                buildMap { ref.keys().forEach { key -> (ref.opt(key) as? String)?.let { put(key, it) } } }
            }
            // getValue on id and label cannot fail here, because parseEntries only returns maps
            // that contain both. An empty or missing category becomes "Motions", and an empty or
            // missing slot becomes "color".
            return CharacterCatalogue(
                clips = parseEntries(dict, "clips", 800).map { Clip(it.getValue("id"), it.getValue("label"), it["category"]?.ifEmpty { "Motions" } ?: "Motions") },
                poses = parseEntries(dict, "poses", 400).map { Choice(it.getValue("id"), it.getValue("label"), glyph = it["glyph"].orEmpty()) },
                outfits = parseChoices(dict, "outfits"),
                props = parseChoices(dict, "props"),
                accessories = parseChoices(dict, "accessories"),
                expressions = parseChoices(dict, "expressions"),
                lighting = parseChoices(dict, "lighting"),
                textures = parseEntries(dict, "textures", 400).map { Texture(it.getValue("id"), it.getValue("label"), it["slot"].orEmpty().ifEmpty { "color" }) },
                current = current.orEmpty(),
                studio = Studio.parse(dict.opt("studio"))
            )
        }

        // Keeps the string fields of each entry with a usable id; the label falls back to the id.
        private fun parseEntries(dict: JSONObject, key: String, limit: Int): List<Map<String, String>> =
            items(dict.opt(key)).take(limit).mapNotNull { candidate ->
                val item = candidate as? JSONObject ?: return@mapNotNull null
                (item.opt("id") as? String)?.takeIf { it.isNotEmpty() && graphemeCount(it) <= 120 } ?: return@mapNotNull null
                // Every string field is copied, including id, so downstream code can read optional
                // keys such as category, glyph or slot from the map.
                buildMap<String, String> {
                    val keys = item.keys()
                    while (keys.hasNext()) {
                        val rawKey = keys.next()
                        (item.opt(rawKey) as? String)?.let { put(rawKey, it) }
                    }
                    // A string glyph is normalised through glyph, so unknown names become "stand"
                    // before poses read it.
                    this["glyph"]?.let { put("glyph", glyph(it)) }
                    // The label is written last, overriding any raw label with the trimmed value,
                    // or with the id when blank.
                    val label = graphemePrefix(this["label"].orEmpty().trim().ifEmpty { this["id"].orEmpty() }, 80)
                    put("label", label)
                }
            }

        private fun parseChoices(dict: JSONObject, key: String): List<Choice> =
            parseEntries(dict, key, 400).map { Choice(it.getValue("id"), it.getValue("label")) }

        /**
         * A non-array value gives an empty list. JSON null slots come back as JSONObject.NULL,
         * which then fails the later casts and is dropped.
         */
        private fun items(value: Any?): List<Any?> = (value as? JSONArray)?.let { arr ->
            (0 until arr.length()).map { arr.opt(it) }
        } ?: emptyList()
    }
}
