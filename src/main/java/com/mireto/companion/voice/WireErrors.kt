package com.mireto.companion.voice

import com.mireto.companion.data.CloudError
import org.json.JSONObject
import org.json.JSONTokener

/** Reading Mireto Cloud reply bodies, and the [CloudError] a failed status stands for. */
object WireErrors {
    /** The body as a JSON object, array or value; null when it isn't JSON. */
    fun parse(data: ByteArray): Any? =
        runCatching { JSONTokener(data.decodeToString()).nextValue() }.getOrNull()

    /**
     * Sign-in and points statuses get their fixed copy; any other status uses the server's own
     * `error.message` (or `message`) when the body has one.
     */
    fun error(status: Int, body: ByteArray): CloudError = when (status) {
        401, 403, 444 -> CloudError("signIn", "Sign in to your Mireto account to use Cloud models.")
        402, 409 -> CloudError("outOfPoints", "You're out of Mireto Cloud points.")
        429 -> CloudError("other", "Too many requests. Try again shortly.")
        else -> CloudError("other", message(body) ?: "Mireto Cloud is unavailable right now ($status). Try again.")
    }

    private fun message(body: ByteArray): String? {
        val json = parse(body) as? JSONObject ?: return null
        val texts = listOf(json.optJSONObject("error")?.opt("message"), json.opt("error"), json.opt("message"))
        return texts.firstNotNullOfOrNull { text -> (text as? String)?.trim()?.takeIf { it.isNotEmpty() } }
    }
}
