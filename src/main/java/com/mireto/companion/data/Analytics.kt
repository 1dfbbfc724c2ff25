package com.mireto.companion.data

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Product analytics: each event is posted once, in the background, tagged with this install's
 * id. A failed post is dropped.
 */
class Analytics(
    private val http: OkHttpClient,
    private val deviceId: String,
    private val url: String = "https://api.mireto.com/v1/events",
) {
    fun track(name: String, properties: Map<String, Any?>) {
        val body = obj(
            "event" to name,
            "properties" to properties,
            "client_id" to deviceId,
            "time" to System.currentTimeMillis(),
        )
        val request = Request.Builder()
            .url(url)
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        http.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }
}
