package com.mireto.companion.data

import org.json.JSONObject

/**
 * A failed invite call: the HTTP [status], the [reason] token, and a ready-to-display [message].
 */
class InviteFailure(
    val status: Int,
    val reason: String,
    override val message: String,
) : Exception(message) {
    companion object {
        /** Generic fallback message. */
        const val fallback = "Something went wrong. Please try again."

        /** A transport failure, not a server response. */
        fun offline(): InviteFailure = InviteFailure(0, "network", "Couldn't reach Examplo. Check your connection and try again.")

        /** The request was rejected as unauthorized (401). */
        fun signedOut(): InviteFailure = InviteFailure(401, "unauthorized", "Please sign in first.")

        /** Parse the server error body; falls back to `http_<status>` and [fallback] when fields are missing. */
        fun from(status: Int, body: String): InviteFailure {
            // A body that is not a JSON object yields null, so both fields fall back.
            val parsed = runCatching { JSONObject(body) }.getOrNull()
            // A reason that is not a string, such as a number, is ignored; a 503 with no reason
            // gives "http_503".
            val reason = parsed?.opt("reason") as? String ?: "http_$status"
            // An empty message also uses fallback, so there is always text to display.
            val message = (parsed?.opt("message") as? String)?.takeIf { it.isNotEmpty() } ?: fallback
            return InviteFailure(status, reason, message)
        }
    }
}
