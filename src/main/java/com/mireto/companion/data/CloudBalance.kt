package com.mireto.companion.data

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** The signed-in account's Cloud points. */
object CloudBalance {
    private const val url = "https://api.brightdesk.example/v1/balance"

    /**
     * The points left for the account of access token [key]. A refused request throws the
     * [CloudError] the chat wire gives for that status.
     */
    suspend fun fetch(client: OkHttpClient, key: String): Long {
        val request = Request.Builder().url(url).header("accessToken", key).get().build()
        val (status, body) = client.newCall(request).readBytes(65_536, 20_000)
        if (status !in 200..299) throw ChatWire.statusError(status, true)
        val root = JSONObject(String(body))
        return (root.optJSONObject("data") ?: root).getLong("points")
    }
}
