package com.mireto.companion.data

import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import kotlin.text.Charsets

/**
 * The invite client. Every request is authorized by the `accessToken` header alone and posted as
 * JSON:
 *
 * - `POST api/invite/summary` → [InviteSummary]
 * - `POST api/invite/redeem`  → [InviteRedeemResult]
 * - `POST api/invite/seen`    → `{ claimed: [String] }`
 */
class InviteService(
    private val http: OkHttpClient,
    // Resolves the stored access token at send time.
    private val token: suspend () -> String?,
    private val base: String = "https://api.invites.example/",
) {
    /** Reads the invite summary. A network/2xx-data failure throws [InviteFailure]. */
    suspend fun summary(): InviteSummary = InviteSummary.parse(call("api/invite/summary", JSONObject()))

    /**
     * Redeems an invite code for the signed-in user. A blank code throws [InviteFailure] without a
     * request; a missing inviter name is shown as `***`.
     */
    suspend fun redeem(code: String): InviteRedeemResult {
        val trimmed = code.trim()
        // A whitespace-only code fails here, before the token is read, so even a signed-out user
        // gets `invalid_code`.
        if (trimmed.isEmpty()) throw InviteFailure(400, "invalid_code", "Enter a valid invite code.")
        val body = obj("code" to trimmed, "source" to "code")
        val data = call("api/invite/redeem", body)
        // A missing `qualified` reads as false, and a missing or non-numeric `reward_usd` reads as
        // 0.0.
        return InviteRedeemResult(
            data.optBoolean("qualified"),
            (data.opt("reward_usd") as? Number)?.toDouble() ?: 0.0,
            data.opt("inviter") as? String ?: "***",
        )
    }

    /**
     * Marks `ids` (or, for null, sends no ids) as viewed; returns the row ids actually claimed, or
     * an empty list when the response has none. Network/2xx-data errors throw [InviteFailure].
     */
    suspend fun markSeen(ids: List<String>?): List<String> {
        // A null list sends `{}` with no `ids` key, while an empty list sends `ids: []`; the two
        // requests differ.
        val body: JSONObject = if (ids == null) JSONObject() else obj("ids" to JSONArray(ids))
        val data = call("api/invite/seen", body)
        val arr = data.optJSONArray("claimed") ?: return emptyList()
        // Entries that are not strings are dropped, so `["a", 3, null]` yields `["a"]`.
        return (0 until arr.length()).mapNotNull { arr.opt(it) as? String }
    }

    // One signed request → the inner `data` object. Sends the accessToken header; throws
    // InviteFailure for non-2xx or a malformed response.
    private suspend fun call(path: String, body: JSONObject): JSONObject {
        // A null or empty token fails as signed out before any request is built, so nothing is
        // sent without the header.
        val tok = token()
            ?.takeIf { it.isNotEmpty() }
            ?: throw InviteFailure.signedOut()
        val builder = Request.Builder()
            .url("$base$path")
            .header("accessToken", tok)
        val request = builder.post(body.toString().toRequestBody("application/json".toMediaType())).build()
        val (status, payload) = try {
            http.newCall(request).readBytes(262144, 20000L)
        } catch (e: Exception) {
            if (e is CancellationException) throw e // never swallow coroutine cancellation
            throw InviteFailure.offline() // a transport failure is presented as the offline state
        }
        // The body is decoded before the status check so error responses can be passed to
        // `InviteFailure.from`.
        val root = String(payload, Charsets.UTF_8)
        if (status !in 200..299) throw InviteFailure.from(status, root)
        return try {
            JSONObject(root).getJSONObject("data")
        } catch (_: Throwable) {
            // A missing or non-object `data` is reported as a bad response.
            throw InviteFailure(status, "bad_response", "Something went wrong. Please try again.")
        }
    }
}
