package com.mireto.companion.remote

import org.json.JSONObject

/**
 * A conversation's context footprint and its accumulated usage.
 *
 * `context` describes the composition of the conversation's context (groups of
 * items with their token counts); `usage` is what this chat has consumed so far.
 * Either is null when there's nothing to show (no groups / no tokens).
 */
data class ChatUsage(
    val context: Context? = null,
    val usage: Usage? = null,
) {
    /**
     * Built only when at least one group parsed; contextWindow is null rather than 0 when absent
     * or non-positive.
     */
    data class Context(
        val model: String,
        val total: Long,
        val contextWindow: Long?,
        val cacheHit: Double?,
        val groups: List<Group>,
        val footnote: String,
    )

    data class Group(
        /** Logical id of the group, not its label. */
        val id: String,
        val label: String,
        val color: Long,
        val tokens: Long,
        /** 0…100 % of the context. */
        val share: Double,
        val meta: String,
        val items: List<Item>,
    )

    data class Item(val name: String, val tokens: Long, val loaded: Boolean, val meta: String)

    data class Usage(
        val requests: Long,
        val models: Long,
        val cacheHit: Double?,
        val totalTokens: Long,
        val cloud: Boolean,
        val points: Long?,
        val buckets: List<Bucket>,
        val byModel: List<Model>,
        val topSteps: List<Step>,
    )

    data class Bucket(
        val key: String,
        val label: String,
        val color: Long,
        val tokens: Long,
        val points: Long?,
        val note: String,
    )

    data class Model(val title: String, val requests: Long, val tokens: Long, val points: Long?)

    data class Step(val step: Long, val action: String, val tokens: Long, val points: Long?)

    companion object {
        /**
         * This public cap applies to the items of each group separately, so a full context can
         * hold up to 32 × 101 items.
         */
        const val maxItems = 101

        /** Caps on the number of parsed entries per list. */
        private const val maxGroups = 32
        private const val maxBuckets = 8
        private const val maxModels = 50

        /** Only the top three steps are kept. */
        private const val chartSteps = 3

        // --- Lenient primitive decoding ----------------------------------
        // A value may arrive as a number or as a string, and booleans as a
        // native bool, a number or a string. These helpers coerce both forms
        // and fall back to null/0 instead of throwing.

        /** Loose string: explicit String, or a Boolean/Number scalar rendered to
         *  text (whole numbers without a decimal part); null for
         *  arrays/objects/missing. */
        private fun JSONObject.loose(key: String): String? = when (val value = opt(key)) {
            is String -> value
            is Boolean -> value.toString()
            is Int, is Long, is Short, is Byte -> value.toString()
            is Number -> {
                // A whole-number value is printed without a decimal part, so 12.0 becomes "12";
                // fractions, NaN and infinities keep their Double text.
                val d = value.toDouble()
                if (d.isFinite() && d == kotlin.math.round(d)) d.toLong().toString() else value.toString()
            }
            else -> null
        }

        /** Loose string that treats absent and empty-string as null. */
        private fun JSONObject.looseText(key: String): String? =
            loose(key)?.takeIf { it.isNotEmpty() }

        /**
         * A numeric string such as "NaN" parses to a non-finite value; the count, points and
         * percent helpers map that to 0 or null.
         */
        private fun JSONObject.looseDouble(key: String): Double? = when (val value = opt(key)) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }

        /**
         * Any nonzero number is true (0.5 → true); only the exact lowercase strings "true" and
         * "false" are recognized, so "1" or "TRUE" gives null.
         */
        private fun JSONObject.looseBool(key: String): Boolean? = when (val value = opt(key)) {
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            is String -> when (value) {
                "true" -> true
                "false" -> false
                else -> null
            }
            else -> null
        }

        /** Non-nullable count from an optional field: absent / non-finite /
         *  non-positive → 0, otherwise rounded and capped at 1e15. */
        private fun count(value: Double?): Long =
            if (value == null || !value.isFinite() || value <= 0.0) 0L
            else kotlin.math.round(value).coerceAtMost(1_000_000_000_000_000.0).toLong()

        /** Nullable points value (0 is a real value for points). */
        private fun points(value: Double?): Long? =
            if (value == null || !value.isFinite()) null
            else kotlin.math.round(value).coerceIn(0.0, 1_000_000_000_000_000.0).toLong()

        /** 0…100 % clamp for cacheHit / share. */
        private fun percent(value: Double?): Double? =
            if (value == null || !value.isFinite()) null else value.coerceIn(0.0, 100.0)

        private fun JSONObject.list(key: String, max: Int): List<JSONObject> {
            val array = optJSONArray(key) ?: return emptyList()
            val out = mutableListOf<JSONObject>()
            // The cap counts raw array slots before non-object entries are skipped, so a list
            // holding nulls can yield fewer than max entries.
            for (index in 0 until minOf(array.length(), max)) array.optJSONObject(index)?.let { out.add(it) }
            return out
        }

        /** #RRGGBB (case-tolerant) → RGB value; gray for anything malformed. */
        private fun color(hex: String?): Long {
            // Only the exact "#RRGGBB" form passes, so "#abc" and "#RRGGBBAA" fall to gray;
            // "#1a2B3c" parses to 0x1A2B3C.
            val trimmed = hex?.takeIf { it.length == 7 && it.startsWith("#") }?.drop(1)
            return trimmed?.toLongOrNull(16) ?: 0x94A3B8
        }

        fun parse(json: JSONObject): ChatUsage {
            val contextObject = json.optJSONObject("context")
            // Groups without an id are dropped, and if none survive the context is null even
            // though the object was present.
            val context = if (contextObject != null) (contextObject.list("groups", maxGroups)).mapNotNull {
                val id = it.looseText("id") ?: return@mapNotNull null
                val items = it.list("items", maxItems).mapNotNull { item ->
                    val name = item.looseText("name") ?: return@mapNotNull null
                    Item(name, count(item.looseDouble("tokens")), item.looseBool("loaded") ?: false, item.loose("meta") ?: "")
                }
                Group(
                    id,
                    it.looseText("label") ?: id,
                    color(it.looseText("color")),
                    count(it.looseDouble("tokens")),
                    percent(it.looseDouble("share")) ?: 0.0,
                    it.loose("meta") ?: "",
                    items,
                )
            }.let { groups ->
                if (groups.isEmpty()) null else Context(
                    contextObject.looseText("model") ?: "the model",
                    count(contextObject.looseDouble("total")),
                    count(contextObject.looseDouble("contextWindow")).takeIf { it > 0 },
                    percent(contextObject.looseDouble("cacheHit")),
                    groups,
                    contextObject.loose("footnote") ?: "",
                )
            } else null

            val usageObject = json.optJSONObject("usage")
            // Usage is dropped unless totalTokens rounds above zero; round is half-even, so 0.5
            // gives 0 and no usage.
            val usage = usageObject?.takeIf { count(it.looseDouble("totalTokens")) > 0L }?.let {
                Usage(
                    count(it.looseDouble("requests")),
                    count(it.looseDouble("models")),
                    percent(it.looseDouble("cacheHit")),
                    count(it.looseDouble("totalTokens")),
                    it.looseBool("cloud") ?: false,
                    points(it.looseDouble("points")),
                    it.list("buckets", maxBuckets).mapNotNull { bucket ->
                        val key = bucket.looseText("key") ?: return@mapNotNull null
                        // As with groups, a bucket without a key is skipped, and its label falls
                        // back to the key.
                        Bucket(key, bucket.looseText("label") ?: key, color(bucket.looseText("color")), count(bucket.looseDouble("tokens")), points(bucket.looseDouble("points")), bucket.loose("note") ?: "")
                    },
                    it.list("byModel", maxModels).mapNotNull { model ->
                        val title = model.looseText("title") ?: return@mapNotNull null
                        // A model entry without a title is skipped.
                        Model(title, count(model.looseDouble("requests")), count(model.looseDouble("tokens")), points(model.looseDouble("points")))
                    },
                    it.list("topSteps", chartSteps).map { step ->
                        Step(count(step.looseDouble("step")), step.looseText("action") ?: "reply", count(step.looseDouble("tokens")), points(step.looseDouble("points")))
                    },
                )
            }
            return ChatUsage(context, usage)
        }
    }
}
