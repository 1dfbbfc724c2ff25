/*
 * Builds the WireRoute for one chat turn. cloud picks the wire format and endpoint from the
 * model's vendor prefix and sends the account token and device id as headers, while own takes the
 * format, base URL and key from a ProviderKey. Each call builds a new header map, so one route's
 * added headers never show up in another. The last WireRoute argument is true for cloud routes and
 * false for own routes.
 */
package com.mireto.companion.data

import java.net.URI

/** The two ways turn traffic leaves the phone. `cloud` goes through the
 *  signed-in account's API; `own` reaches the user's own provider account
 *  directly with their key. */
object Routes {
    private const val cloudBase = "https://api.brightdesk.example"

    fun cloud(model: String, token: String, deviceId: String): WireRoute {
        val headers = linkedMapOf(
            "accessToken" to token,
            "client_id" to deviceId,
            "commandKey" to "companion|phone_chat",
            "commandTitle" to "Android%20Chat",
        )
        // Only the text before the first '/' picks the route: "google/x" gives "google". A model
        // id with no '/' is compared whole, so it reaches chat completions unless it equals one of
        // the vendor names.
        return when (model.substringBefore('/')) {
            "openai" -> WireRoute(WireFormat.responses, cloudBase + "/v1/responses", headers, true)
            // These vendors go over the anthropic wire.
            "moonshot", "z_ai", "deepseek", "minimax", "xiaomi_mimo" -> {
                headers["anthropic-version"] = ""
                WireRoute(WireFormat.anthropic, cloudBase + "/v1/messages", headers, true)
            }
            "anthropic" -> {
                headers["anthropic-version"] = ""
                WireRoute(WireFormat.anthropic, cloudBase + "/v1/messages", headers, true)
            }
            "google" -> {
                headers["modelName"] = model
                // The vendor prefix is dropped from the path, so "google/abc" requests models/abc,
                // while the modelName header keeps the full id.
                WireRoute(WireFormat.gemini, cloudBase + "/v1beta/models/" +
                    model.substringAfter('/') + ":streamGenerateContent?alt=sse",
                    headers, true)
            }
            // Everything else goes over the chat-completions wire.
            else -> {
                WireRoute(WireFormat.chatCompletions, cloudBase + "/v1/chat/completions",
                    headers, true)
            }
        }
    }

    fun own(key: ProviderKey, model: String): WireRoute {
        val baseUrl = key.base
        // A malformed base makes URI throw, and a scheme other than https fails require, so no
        // route is built in either case.
        require(URI(baseUrl).scheme == "https") { "The provider base URL must use HTTPS." }
        val headers = linkedMapOf<String, String>()
        // Each format sets its own auth header and path suffix, and the suffix is appended to the
        // base unchanged.
        val path = when (key.preset.format) {
            WireFormat.chatCompletions -> {
                headers["Authorization"] = "Bearer ${key.key}"
                if (key.preset == Provider.openrouter) {
                    // Attribution headers that OpenRouter reads.
                    headers["HTTP-Referer"] = "https://brightdesk.example"
                    headers["X-Title"] = "Brightdesk"
                }
                "/chat/completions"
            }
            WireFormat.responses -> {
                headers["Authorization"] = "Bearer ${key.key}"
                "/responses"
            }
            WireFormat.anthropic -> {
                headers["x-api-key"] = key.key
                headers["anthropic-version"] = ""
                "/v1/messages"
            }
            // The model rides the path; `alt=sse` asks for server-sent events.
            WireFormat.gemini -> {
                headers["x-goog-api-key"] = key.key
                "/v1beta/models/$model:streamGenerateContent?alt=sse"
            }
        }
        // The format comes from the preset, so it always matches the headers chosen above.
        return WireRoute(key.preset.format, baseUrl + path, headers, false)
    }
}
