/*
 * Carries an invite redemption outcome: whether it qualified, the USD reward and the inviter.
 */
package com.mireto.companion.data

data class InviteRedeemResult(val qualified: Boolean, val rewardUSD: Double, val inviter: String)
