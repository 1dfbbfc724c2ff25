package com.mireto.companion.stubs

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/**
 * Stands in for the vendor account service behind the `accessToken` header every cloud call
 * carries: which account a token belongs to, and that account's Cloud points. Points stay in
 * force: a new account has none, so each paid route refuses it (HTTP 402, or the status its
 * caller reads as "out of points") until a test's own call to [grantPoints] gives it some.
 *
 * Also the balance route `data/CloudBalance.kt` calls:
 * `GET https://api.brightdesk.example/v1/balance` → `{data:{points}}`.
 */
class Accounts {
    class Account(val id: String, val email: String) {
        @Volatile var points = 0L
    }

    private val byToken = ConcurrentHashMap<String, Account>()
    private val byEmail = ConcurrentHashMap<String, Account>()
    private val random = SecureRandom()

    /** Signs [email] in (making the account on first use) and returns a new access token. */
    fun signIn(email: String): String {
        val account = byEmail.computeIfAbsent(email) { Account("user_" + hex(6), it) }
        val token = "at_" + hex(16)
        byToken[token] = account
        return token
    }

    /** The account behind [token], if it is one this service issued. */
    fun of(token: String?): Account? = token?.let { byToken[it] }

    /** A test's own grant: adds [points] to the account behind [token]. */
    fun grantPoints(token: String, points: Long) {
        val account = requireNotNull(of(token)) { "No account has this token." }
        synchronized(account) { account.points += points }
    }

    /**
     * The refusal for a paid call, or null once [cost] points are taken from the caller's
     * account: 401 without a known token, [unpaid] (402 unless the caller reads another status
     * as "out of points") when the account has too few points.
     */
    fun charge(request: RecordedRequest, cost: Long = 1, unpaid: Int = 402): MockResponse? {
        val account = of(request.getHeader("accessToken")) ?: return refusal(401, "Sign in first.")
        synchronized(account) {
            if (account.points < cost) return refusal(unpaid, "Not enough Cloud points.")
            account.points -= cost
        }
        return null
    }

    /** The refusal for a call that only needs a signed-in account, or null when it is one. */
    fun check(request: RecordedRequest): MockResponse? =
        if (of(request.getHeader("accessToken")) == null) refusal(401, "Sign in first.") else null

    /** `GET /v1/balance`: the caller's points. */
    fun balance(request: RecordedRequest): MockResponse {
        val account = of(request.getHeader("accessToken")) ?: return refusal(401, "Sign in first.")
        return json(JSONObject().put("data", JSONObject().put("points", account.points)))
    }

    fun reset() {
        byToken.clear()
        byEmail.clear()
    }

    private fun hex(bytes: Int): String =
        ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    companion object {
        /** An error answer in the `{error:{message}}` shape the app reads. */
        fun refusal(status: Int, message: String): MockResponse =
            json(status, JSONObject().put("error", JSONObject().put("message", message)))
    }
}
