/*
 * Turns an invite payload from a JSON object into an immutable summary and derives display values
 * from it. parse reads the top-level object and its optional "stats", "redemption" and "unseen"
 * sub-objects. A missing sub-object is replaced by an empty one, so every field falls back to its
 * default. markingSeen returns a new copy instead of changing the summary.
 */
package com.mireto.companion.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Invite code, invite stats, redemption state and unseen rewards.
 */
data class InviteSummary(
    val code: String,
    val link: String,
    val codeDisabled: Boolean = false,
    val rewardUSD: Double,
    val invited: Int = 0,
    val qualified: Int = 0,
    val usdEarned: Double = 0.0,
    val invitees: List<Invitee> = emptyList(),
    val redemption: Redemption = Redemption(),
    val unseen: List<Reward> = emptyList(),
    val unseenCount: Int = unseen.size
) {
    val reward: String get() = InviteMoney.format(rewardUSD)

    val shareText: String
        get() = "Join me on Mireto — we both get $reward in Cloud points: $link"

    /**
     * unseenCount can come from the server's "count", so the dot can show even when the unseen
     * list is empty.
     */
    val showsDot: Boolean get() = unseenCount > 0

    /**
     * Ids that match no reward are ignored. The count is recomputed from the list, so a larger
     * server count is dropped: two rewards with count 5, after marking one id, give count 1.
     */
    fun markingSeen(ids: Set<String>): InviteSummary {
        val remaining = unseen.filter { it.id !in ids }
        return copy(unseen = remaining, unseenCount = remaining.size)
    }

    data class Invitee(
        val id: String,
        val email: String,
        val status: String,
        val rewardUSD: Double
    )

    data class Redemption(
        val redeemed: Boolean = false,
        val canRedeem: Boolean = false,
        val windowEndsAt: String? = null,
        val inviter: String? = null,
        val status: String? = null,
        val rewardUSD: Double = 0.0
    )

    data class Reward(
        val id: String,
        val role: String, // inviter | invitee
        val usd: Double,
        val email: String
    )

    companion object {
        /**
         * Neither missing nor wrongly typed keys throw here; they all produce defaults, and odd
         * strings are normalized instead of kept.
         */
        fun parse(data: JSONObject): InviteSummary {
            val stats = data.optJSONObject("stats") ?: JSONObject()
            val redemptionJ = data.optJSONObject("redemption") ?: JSONObject()
            val unseenJ = data.optJSONObject("unseen") ?: JSONObject()

            val rewards = unseenJ.objects("rewards").map {
                Reward(
                    id = it.text("id") ?: "",
                    role = if (it.text("role") == "invitee") "invitee" else "inviter",
                    usd = it.usd("usd"),
                    email = it.text("email") ?: "***"
                )
            }

            return InviteSummary(
                code = data.text("code") ?: "",
                link = data.text("link") ?: "",
                codeDisabled = data.flag("code_disabled"),
                rewardUSD = data.usd("reward_usd"),
                invited = stats.int("invited"),
                qualified = stats.int("qualified"),
                usdEarned = stats.usd("usd_earned"),
                invitees = data.objects("invitees").map {
                    Invitee(
                        id = it.text("id") ?: "",
                        email = it.text("email") ?: "***",
                        status = it.status("status") ?: "pending",
                        rewardUSD = it.usd("reward_usd")
                    )
                },
                redemption = Redemption(
                    redeemed = redemptionJ.flag("redeemed"),
                    canRedeem = redemptionJ.flag("can_redeem"),
                    windowEndsAt = redemptionJ.text("window_ends_at"),
                    inviter = redemptionJ.text("inviter"),
                    status = redemptionJ.status("status"),
                    rewardUSD = redemptionJ.usd("reward_usd")
                ),
                unseen = rewards,
                unseenCount = if (unseenJ.has("count")) unseenJ.int("count") else rewards.size
            )
        }

        /**
         * These readers cast opt results instead of using typed getters, so a wrong type gives the
         * fallback. For example, "reward_usd": "5" gives 0.0, and int truncates 2.9 to 2.
         */
        private fun JSONObject.text(name: String): String? = opt(name) as? String
        private fun JSONObject.usd(name: String): Double = (opt(name) as? Number)?.toDouble() ?: 0.0
        private fun JSONObject.int(name: String): Int = (opt(name) as? Number)?.toInt() ?: 0
        private fun JSONObject.flag(name: String): Boolean = opt(name) as? Boolean ?: false

        private fun JSONObject.status(name: String): String? {
            val value = text(name)
            return if (value in setOf("pending", "qualified", "revoked")) value else null
        }

        private fun JSONObject.objects(name: String): List<JSONObject> {
            val array: JSONArray = optJSONArray(name) ?: return emptyList()
            // Array elements that are not objects are skipped.
            return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
        }
    }
}
