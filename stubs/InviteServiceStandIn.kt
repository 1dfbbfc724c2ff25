package com.mireto.companion.stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the invite service, `https://api.invites.example/api/invite/` (`data/InviteService.kt`):
 * - `summary` gives the caller's code and link, their invitees, their own redemption and the
 *   rewards they haven't seen, as `{data:{…}}`;
 * - `redeem {code}` ties the caller to the code's owner as a pending invitee (refused with
 *   `{reason, message}`: 404 `invalid_code`, 400 `own_code`, 409 `already_redeemed`);
 * - `seen {ids?}` marks rewards seen and answers `{data:{claimed}}`.
 * An invite qualifies when the invitee makes a purchase, which nothing here does: a test's own
 * [qualify] call stands for it, and adds a reward for both sides. Rewards are counted in dollars
 * and never turn into points here. Calls need a signed-in account (401 otherwise).
 */
class InviteServiceStandIn(private val accounts: Accounts) : StubServer.Handler {
    private class Invitee(val accountId: String, val email: String, var status: String = "pending")
    private class Reward(val id: String, val role: String, val usd: Double, val email: String, var seen: Boolean = false)
    private class Member(val accountId: String, val email: String, val code: String, val joined: Instant) {
        val invitees = mutableListOf<Invitee>()
        val rewards = mutableListOf<Reward>()
        var inviter: Member? = null
    }

    private val members = ConcurrentHashMap<String, Member>()

    /** A test's own purchase by the invitee behind [token]: their invite qualifies. */
    @Synchronized
    fun qualify(token: String) {
        val member = member(requireNotNull(accounts.of(token)))
        val inviter = member.inviter ?: return
        val invitee = inviter.invitees.first { it.accountId == member.accountId }
        if (invitee.status == "qualified") return
        invitee.status = "qualified"
        inviter.rewards += Reward("rw_${inviter.rewards.size + 1}_${inviter.code}", "inviter", REWARD, mask(member.email))
        member.rewards += Reward("rw_${member.rewards.size + 1}_${member.code}", "invitee", REWARD, mask(inviter.email))
    }

    fun reset() = members.clear()

    @Synchronized
    override fun handle(request: RecordedRequest): MockResponse {
        val account = accounts.of(request.getHeader("accessToken"))
            ?: return failure(401, "unauthorized", "Please sign in first.")
        val member = member(account)
        val body = request.jsonBody()
        return when (request.route) {
            "/api/invite/summary" -> data(summary(member))
            "/api/invite/redeem" -> {
                val code = body.optString("code").trim().uppercase()
                val owner = members.values.firstOrNull { it.code == code }
                    ?: return failure(404, "invalid_code", "This invite code doesn't exist.")
                when {
                    owner === member -> failure(400, "own_code", "You can't use your own invite code.")
                    member.inviter != null -> failure(409, "already_redeemed", "You already used an invite code.")
                    else -> {
                        member.inviter = owner
                        owner.invitees += Invitee(member.accountId, member.email)
                        data(JSONObject().put("qualified", false).put("reward_usd", REWARD).put("inviter", mask(owner.email)))
                    }
                }
            }
            "/api/invite/seen" -> {
                val ids = body.optJSONArray("ids")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() }
                val claimed = member.rewards.filter { !it.seen && (ids == null || it.id in ids) }
                claimed.forEach { it.seen = true }
                data(JSONObject().put("claimed", JSONArray(claimed.map { it.id })))
            }
            else -> failure(404, "not_found", "No such route.")
        }
    }

    private fun member(account: Accounts.Account): Member = members.computeIfAbsent(account.id) {
        Member(account.id, account.email, code(account.id), Instant.now())
    }

    private fun summary(member: Member): JSONObject {
        val unseen = member.rewards.filter { !it.seen }
        val windowEnds = member.joined.plus(14, ChronoUnit.DAYS)
        val inviter = member.inviter
        return JSONObject()
            .put("code", member.code)
            .put("link", "https://www.app.example/invite/${member.code}")
            .put("code_disabled", false)
            .put("reward_usd", REWARD)
            .put("stats", JSONObject()
                .put("invited", member.invitees.size)
                .put("qualified", member.invitees.count { it.status == "qualified" })
                .put("usd_earned", member.rewards.filter { it.role == "inviter" }.sumOf { it.usd }))
            .put("invitees", JSONArray(member.invitees.map {
                JSONObject().put("id", it.accountId).put("email", mask(it.email)).put("status", it.status)
                    .put("reward_usd", if (it.status == "qualified") REWARD else 0.0)
            }))
            .put("redemption", JSONObject()
                .put("redeemed", inviter != null)
                .put("can_redeem", inviter == null && Instant.now().isBefore(windowEnds))
                .put("window_ends_at", windowEnds.toString())
                .put("inviter", inviter?.let { mask(it.email) } ?: JSONObject.NULL)
                .put("status", inviter?.invitees?.first { it.accountId == member.accountId }?.status ?: JSONObject.NULL)
                .put("reward_usd", REWARD))
            .put("unseen", JSONObject()
                .put("rewards", JSONArray(unseen.map {
                    JSONObject().put("id", it.id).put("role", it.role).put("usd", it.usd).put("email", it.email)
                }))
                .put("count", unseen.size))
    }

    private fun data(body: JSONObject) = json(JSONObject().put("data", body))

    private fun failure(status: Int, reason: String, message: String) =
        json(status, JSONObject().put("reason", reason).put("message", message))

    companion object {
        const val HOST = "api.invites.example"
        const val REWARD = 5.0

        /** An address shown to the other side: its first letter and domain. */
        fun mask(email: String) = email.take(1) + "***@" + email.substringAfter('@')

        private fun code(accountId: String) =
            accountId.hashCode().toUInt().toString(36).uppercase().padStart(7, 'X').take(8)
    }
}
