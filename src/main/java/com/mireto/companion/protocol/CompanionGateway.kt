/*
 * Declares the companion transport: JSON request-reply calls and streamed calls that return a
 * CompanionResponse.
 */
package com.mireto.companion.protocol

import org.json.JSONObject

/**
 * Request and stream transport to the companion.
 */
interface CompanionGateway {
    suspend fun request(path: String, body: JSONObject = JSONObject()): JSONObject
    /**
     * Defaults: POST, JSON content-type, no body, no query.
     */
    suspend fun stream(
        path: String,
        body: ByteArray? = null,
        method: String = "POST",
        headers: Map<String, String> = mapOf("content-type" to "application/json"),
        query: Map<String, String>? = null,
    ): CompanionResponse
}
