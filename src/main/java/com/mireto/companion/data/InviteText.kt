package com.mireto.companion.data

// How referral rewards appear on the invite screens.
object InviteText {
    data class Look(val friend: String, val own: String, val tone: String)

    // Tone names: "green" qualified, "secondary" pending, "red" revoked.
    // A positive USD amount replaces the fallback reward text.
    fun look(status: String, usd: Double, fallback: String): Look {
        val value = if (usd > 0) InviteMoney.format(usd) else fallback
        /**
         * Any status other than "qualified" or "revoked", including an unknown one, shows as
         * pending.
         */
        return when (status) {
            "qualified" ->
                Look("Joined · +$value", "+$value", "green")
            "revoked" -> Look("Revoked", "Revoked", "red")
            else -> Look("Signed up · waiting for first app sign-in", "Pending", "secondary")
        }
    }

    // Line about the user's own redemption, or null if none.
    fun ownRedemption(redemption: InviteSummary.Redemption, fallback: String): String? {
        if (!redemption.redeemed) return null
        // A missing status reads as pending, and a missing inviter reads as "a friend".
        return "You joined with ${redemption.inviter ?: "a friend"}'s invite · " +
            look(redemption.status ?: "pending", redemption.rewardUSD, fallback).own
    }

    // Explains that rewards land on first Mireto app sign-in.
    fun pendingNote(reward: String): String =
        "You and your friend each get $reward the first time you sign in to the Mireto app on a Mac, PC, or iPhone that's new to Mireto."

    /**
     * Returns a title and a message. Only a qualified result says the points are already in the
     * balance; otherwise the pending note explains when they arrive.
     */
    fun redeemed(result: InviteRedeemResult): Pair<String, String> {
        val amount = InviteMoney.format(result.rewardUSD)
        return if (result.qualified) {
            "You both got $amount" to
                "You joined with ${result.inviter}'s invite. $amount in Cloud points is in your balance now."
        } else {
            "Invite code added" to "You joined with ${result.inviter}'s invite. " + pendingNote(amount)
        }
    }
}
