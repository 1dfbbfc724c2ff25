/*
 * Reads avatar settings from SharedPreferences and falls back to a default when a value is missing
 * or not among the supported choices. It stores each character's look as a JSON string and reads
 * it back. It builds the avatar page URL from the quality, the character, a clamped refresh rate
 * and an optional look; the look is serialized with sorted keys, escaped and then percent-encoded.
 * Per-character tables supply display titles, bundled cover paths and face ratios, and faceSquare
 * uses those ratios to crop a square from an image.
 */
package com.mireto.companion.data

import android.content.SharedPreferences
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Preference keys and page helpers for the avatar.
 */
object AvatarPrefs {
    const val MAIN_AGENT = "agent|main"

    const val CHARACTER_KEY = "avatarCharacter"
    const val OPACITY_KEY = "avatarOpacity"
    const val TALK_MODE_KEY = "avatarTalkGestures"
    const val TALK_STYLE_KEY = "avatarTalkStyle"
    const val PUPPY = "puppy"
    const val PAGE = "https://appassets.androidplatform.net/page/puppy.html"

    enum class Quality(val raw: String, val title: String) {
        Minimal("minimal", "Minimal"),
        Balanced("balanced", "Balanced"),
        Best("quality", "Best quality");

        // "%@" stands for the character's name.
        val note: String
            get() = when (this) {
                Minimal ->
                    "Minimal draws %@ a little softer, with simpler lighting and less often while it rests, to save battery."
                Balanced -> "Balanced draws %@ sharper, with studio lighting and smooth motion."
                Best -> "Best quality draws %@ with its finest textures and uses the most battery."
            }

        companion object {
            /**
             * Unknown or null raw values fall back to Minimal instead of failing.
             */
            fun saved(value: String?): Quality = entries.firstOrNull { it.raw == value } ?: Minimal
        }
    }

    val opacitySteps = listOf(1.0, 0.75, 0.5)
    val talkModes = listOf("off" to "Off", "subtle" to "Subtle", "expressive" to "Expressive")
    val talkStyles = listOf(
        "motion" to "Motion-Driven",
        "clips" to "Original Talking Motions",
        "procedural" to "Procedural",
    )

    fun clipsKey(character: String) = "avatarClips.$character"
    fun lookKey(character: String) = "avatarLook.$character"

    fun validSlug(slug: String?): Boolean =
        slug != null && slug.matches(Regex("[a-z0-9_-]{1,40}"))

    /**
     * Only slugs that pass validSlug are returned; anything else, including a null prefs, yields
     * PUPPY.
     */
    fun character(prefs: SharedPreferences?): String =
        prefs?.getString(CHARACTER_KEY, null)?.takeIf { validSlug(it) } ?: PUPPY

    /** Returns the stored opacity when it matches a supported step; otherwise full opacity. */
    fun opacity(prefs: SharedPreferences?): Double {
        // runCatching covers getFloat failing when the key holds a non-float value; a null prefs
        // also gives 1.0.
        val stored = runCatching { prefs?.getFloat(OPACITY_KEY, 1f)?.toDouble() }.getOrNull() ?: 1.0
        // The tolerance absorbs float rounding, and a value that is not a step falls back to 1.0,
        // e.g. a stored 0.6 returns 1.0.
        return opacitySteps.firstOrNull { abs(it - stored) < 0.001 } ?: 1.0
    }

    fun talkMode(prefs: SharedPreferences?): String =
        prefs?.getString(TALK_MODE_KEY, null)?.takeIf { talkModes.any { m -> m.first == it } }
            ?: "expressive"

    fun talkStyle(prefs: SharedPreferences?): String =
        prefs?.getString(TALK_STYLE_KEY, null)?.takeIf { talkStyles.any { s -> s.first == it } }
            ?: "motion"

    fun savedLook(prefs: SharedPreferences?, character: String): Map<String, String>? {
        val raw = prefs?.getString(lookKey(character), null) ?: return null
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // Every value must be a string, or the look is rejected whole: {"hat":"red","size":2} maps
        // to one entry against a length of 2, so the result is null.
        return obj.keys().asSequence()
            .mapNotNull { key -> (obj.opt(key) as? String)?.let { key to it } }
            .toMap().takeIf { it.size == obj.length() }
    }

    fun saveLook(prefs: SharedPreferences?, character: String, look: Map<String, String>?) {
        prefs?.edit()?.run {
            // A null look removes the key, so savedLook then returns null; apply writes
            // asynchronously.
            if (look == null) remove(lookKey(character)) else putString(lookKey(character), JSONObject(look).toString())
            apply()
        }
    }

    fun characterKind(slug: String): String = when (slug) {
        "puppy" -> "a small animated dog"
        "bear" -> "a small animated bear"
        "cat" -> "a small animated cat"
        else -> "a small animated character"
    }

    private val names = mapOf(
        "puppy" to "Puppy",
        "bear" to "Bear",
        "cat" to "Cat",
        "ming-mei" to "Ming-Mei",
        "seraphim" to "Seraphim",
        "sarah" to "Sarah",
        "tia" to "Tia",
    )

    /**
     * Slugs without a fixed name are capitalized per hyphen part, e.g. "red-fox" becomes
     * "Red-Fox".
     */
    fun characterTitle(slug: String): String = names[slug]
        ?: slug.split("-").joinToString("-") { part ->
            part.replaceFirstChar { it.uppercase() }
        }

    /**
     * For example, "ming-mei" gives "MingMeiCover.imageset/MingMeiCover.jpg", and slugs without a
     * cover give null.
     */
    fun bundledCover(slug: String): String? =
        covers[slug]?.let { "${it}.imageset/${it}.jpg" }

    private val covers = mapOf(
        "puppy" to "PuppyCover",
        "bear" to "BearCover",
        "cat" to "CatCover",
        "tia" to "TiaCover",
        "sarah" to "SarahCover",
        "iselda" to "IseldaCover",
        "ming-mei" to "MingMeiCover",
        "seraphim" to "SeraphimCover",
        "father" to "GaryCover",
    )

    /**
     * Each triple is the face centre x as a fraction of width, the centre y as a fraction of
     * height, and the square side as a fraction of height.
     */
    private val faces = mapOf(
        "puppy" to Triple(0.460, 0.330, 0.500),
        "bear" to Triple(0.450, 0.370, 0.480),
        "cat" to Triple(0.440, 0.350, 0.480),
        "tia" to Triple(0.490, 0.180, 0.300),
        "sarah" to Triple(0.440, 0.230, 0.320),
        "iselda" to Triple(0.445, 0.200, 0.320),
        "ming-mei" to Triple(0.455, 0.180, 0.300),
        "seraphim" to Triple(0.505, 0.250, 0.340),
        "father" to Triple(0.470, 0.180, 0.300),
    )

    data class Square(val x: Int, val y: Int, val side: Int)

    fun faceSquare(slug: String, width: Int, height: Int): Square {
        val shortSide = minOf(width, height)
        // Slugs without face ratios get a centred square as large as the shorter side.
        val (cx, cy, sizeRatio) = faces[slug] ?: return Square(
            (width - shortSide) / 2,
            (height - shortSide) / 2,
            shortSide,
        )
        val size = min(sizeRatio * height, shortSide.toDouble())
        // Clamping keeps the square inside the image; for puppy at 1000x800, size is 400, x is 460
        // - 200 = 260 and y is 264 - 200 = 64.
        val x = min(max(0.0, cx * width - size / 2), width - size)
        val y = min(max(0.0, cy * height - size / 2), height - size)
        val left = floor(x).toInt()
        val top = floor(y).toInt()
        val right = ceil(x + size).toInt()
        val bottom = ceil(y + size).toInt()
        return Square(
            left,
            top,
            minOf(right - left, bottom - top, width - left, height - top),
        )
    }

    fun group(
        existing: JSONObject?,
        quality: Quality,
        voice: String,
        now: Long,
    ): JSONObject {
        // Round-tripping through toString copies the existing object, so the caller's JSON is not
        // changed; voice is set only when there is no existing group.
        val obj = existing?.let { JSONObject(it.toString()) } ?: JSONObject().put("voice", voice)
        // An existing string agent is kept; otherwise the main agent is used.
        if (obj.opt("agent") !is String) obj.put("agent", MAIN_AGENT)
        return obj.put("quality", quality.raw).put("updatedAt", now)
    }

    fun page(
        quality: Quality,
        character: String = PUPPY,
        look: Map<String, String>? = null,
        hz: Int = 60,
        frames: Boolean = false,
    ): String = buildString {
        append(PAGE)
        append("?quality=").append(quality.raw)
        append("&character=").append(character)
        // Out-of-range rates are clamped, so 20 becomes 30 and 500 becomes 240.
        append("&hz=").append(hz.coerceIn(30, 240))
        // Sorting the keys makes the same look always produce the same URL.
        look?.let { append("&look=").append(percentEncoded(sortedJson(it))) }
        if (frames) append("&frames=1")
    }

    internal fun sortedJson(look: Map<String, String>): String =
        look.toSortedMap().entries.joinToString(",", "{", "}") { (key, value) ->
            "${jsonString(key)}:${jsonString(value)}"
        }

    private fun jsonString(value: String) = buildString {
        append('"')
        value.forEach { c ->
            append(
                when (c) {
                    '\\' -> "\\\\"
                    '"' -> "\\\""
                    '\b' -> "\\b"
                    '\u000C' -> "\\f"
                    '\n' -> "\\n"
                    '\r' -> "\\r"
                    '\t' -> "\\t"
                    '/' -> "\\/"
                    else -> if (c.code < 0x20) "\\u%04x".format(c.code) else c
                },
            )
        }
        append('"')
    }

    private const val UNRESERVED =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-._~"

    private fun percentEncoded(value: String): String = buildString {
        // Works on UTF-8 bytes, so every byte of a multi-byte character falls outside UNRESERVED
        // and is encoded; "{" becomes %7B.
        value.toByteArray(Charsets.UTF_8).forEach { byte ->
            val value = byte.toInt() and 0xff
            val character = value.toChar()
            if (character in UNRESERVED) {
                append(character)
            } else {
                // "%%" emits a literal percent sign, followed by two uppercase hex digits.
                append("%%%02X".format(value))
            }
        }
    }
}
