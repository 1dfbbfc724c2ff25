package com.mireto.companion.voice.live

import com.mireto.companion.data.PhoneMessage
import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts the recent transcript into Realtime conversation items, within a
 * byte budget.
 */
object LiveHistory {
    const val PER_MESSAGE = 1500
    const val BUDGET = 3000
    /** Byte cap for spoken commentary. */
    const val COMMENTARY_MAX_BYTES = 420

    /**
     * Keeps the newest messages, each cut to its tail of at most [PER_MESSAGE] UTF-8
     * bytes and [BUDGET] bytes in all; tool and hidden messages are skipped.
     */
    fun items(messages: List<PhoneMessage>): JSONArray {
        var budget = BUDGET
        // Walking newest first spends the budget on recent messages; the final reversed restores
        // chronological order.
        val kept = messages.filter { it.role != "tool" && !it.isHidden }.asReversed()
            .mapNotNull {
                // Once the budget is spent, all older messages are dropped.
                if (budget <= 0) return@mapNotNull null
                // Keep the tail of the message that fits.
                val total = minOf(budget, PER_MESSAGE)
                val clusters = ArrayDeque<String>()
                var bytes = 0
                for (cluster in characters(it.text).asReversed()) {
                    val add = utf8Size(cluster)
                    // Only whole elements from characters() are kept, so the cut never falls
                    // inside one.
                    if (bytes + add > total) break
                    clusters.addFirst(cluster); bytes += add
                }
                // A message whose last element alone exceeds the cap is skipped and spends no
                // budget.
                if (clusters.isEmpty()) null
                else {
                budget -= bytes
                // Every non-user role is sent as assistant output.
                val user = it.role == "user"
                JSONObject()
                    .put("role", if (user) "user" else "assistant")
                    .put("content", JSONArray().put(JSONObject()
                        .put("type", if (user) "input_text" else "output_text")
                        .put("text", clusters.joinToString(separator = ""))))
                }
            }.reversed()
        return JSONArray(kept)
    }

    fun spoken(text: String): String {
        val out = StringBuilder(text.length)
        var bytes = 0; var truncated = false
        for (cluster in characters(text)) {
            bytes += utf8Size(cluster)
            // Stops at the first element that would pass 420 bytes; the ellipsis marks the cut.
            if (bytes > COMMENTARY_MAX_BYTES) { truncated = true; break }
            out.append(cluster)
        }
        return if (truncated) "$out…" else out.toString()
    }
}
