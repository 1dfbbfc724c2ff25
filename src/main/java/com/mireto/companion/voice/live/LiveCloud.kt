package com.mireto.companion.voice.live

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError
import java.net.URLEncoder
import java.util.Locale

/**
 * Pure helpers for Cloud voice chat: endpoints, request headers and the
 * user-facing copy for admission failures and server-ended sessions.
 */
object LiveCloud {
    /** Default Realtime model. */
    const val MODEL = "gpt-live-1"

    /** Voice chat is metered per minute. */
    const val POINTS_PER_MINUTE = 2500

    /** Command key sent in the request headers. */
    const val COMMAND_KEY = "companion|live_voice"

    /** Default command title sent in the request headers. */
    const val COMMAND_TITLE = "Android Voice"

    /** Realtime session endpoint. */
    const val SESSIONS = "wss://api.parlo.example/openai/v1/live/sessions"

    /** Admission check endpoint; its status is mapped by [admissionFailure]. */
    const val ADMISSION = "https://api.parlo.example/openai/v1/live/admission"

    /** Shown when the free monthly allowance is used up. */
    const val FREE_LIMIT_MESSAGE =
        "You've used this month's 5 free minutes of Live Talk. Upgrade to Parlo Cloud or a lifetime license to keep talking."

    /** Cloud credentials and usage tags as request headers, in insertion order. */
    fun headers(credentials: CloudCredentials, title: String = COMMAND_TITLE): Map<String, String> {
        // LinkedHashMap keeps insertion order, so headers go out as accessToken, client_id,
        // commandKey, then commandTitle.
        val map = LinkedHashMap<String, String>()
        map["accessToken"] = credentials.accessToken
        map["client_id"] = credentials.clientId
        map["commandKey"] = COMMAND_KEY
        // Titles may contain non-ASCII characters; percent-encode them, spaces as %20.
        map["commandTitle"] = URLEncoder.encode(title, "UTF-8").replace("+", "%20")
        return map
    }

    /**
     * Maps the Cloud admission status to surface copy. Returns null for 200.
     */
    fun admissionFailure(status: Int): CloudError? {
        if (status == 200) return null
        if (status == 409) {
            // Locale.US with %,d groups thousands with commas, so 2500 renders as "2,500" whatever
            // the device locale.
            val per = "%,d".format(Locale.US, POINTS_PER_MINUTE)
            return CloudError("outOfPoints", "Not enough Cloud points for voice chat (${per}" + " points per minute). Add points.")
        }
        // 444 and 401 both send the user to sign in.
        if (status == 444 || status == 401) {
            return CloudError("signIn", "Sign in to Parlo to use voice chat on Parlo Cloud.")
        }
        // 402 gets the same copy as a session the server ended with free_limit_reached.
        if (status == 402) {
            return CloudError("other", FREE_LIMIT_MESSAGE)
        }
        // Any other status, other 2xx codes included, gets generic copy carrying the code.
        return CloudError("other", "Parlo Cloud voice is unavailable right now (HTTP $status). Please try again.")
    }

    /**
     * User-facing message for the reason the server gave for ending a session.
     */
    fun endedMessage(reason: String): String {
        // Unrecognized reasons fall back to the generic ended message.
        return when (reason) {
            "points_exhausted" -> "Cloud points ran out. Add points."
            "free_limit_reached" -> FREE_LIMIT_MESSAGE
            "replaced" -> "This voice chat ended because a newer one started on your account."
            else -> "Parlo Cloud ended this voice chat."
        }
    }
}
