package com.mireto.companion.stubs

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the cloud model catalogue, `GET https://files.vendor.example/models/catalog.json`
 * (`CloudModelsLoader.kt`, parsed by `data/CloudCatalog.kt`): `{data:[{value, title, type,
 * visionEnable, toolUse, maxTokens}]}` with one model for each wire format the cloud proxy
 * speaks, and an image model the app leaves out. A test may replace [models].
 */
class ModelCatalogue : StubServer.Handler {
    @Volatile var models: JSONArray = standard()

    fun reset() {
        models = standard()
    }

    override fun handle(request: RecordedRequest): MockResponse =
        if (request.route == "/models/catalog.json") json(JSONObject().put("data", models))
        else MockResponse().setResponseCode(404)

    companion object {
        const val HOST = "files.vendor.example"

        fun model(value: String, title: String, maxTokens: Int, type: String = "llm_model"): JSONObject = JSONObject()
            .put("value", value).put("title", title).put("type", type)
            .put("visionEnable", true).put("toolUse", true).put("maxTokens", maxTokens)

        fun standard(): JSONArray = JSONArray()
            .put(model("openai/gpt-6-luna", "GPT-6 Luna", 128_000))
            .put(model("anthropic/claude-sonnet-5", "Claude Sonnet 5", 64_000))
            .put(model("google/gemini-3.8-flash", "Gemini 3.8 Flash", 65_536))
            .put(model("grok/grok-4.7", "Grok 4.7", 32_000))
            .put(model("deepseek/deepseek-flash", "DeepSeek V4.1 Flash", 32_000))
            .put(model("openai/gpt-image-2", "GPT Image 2", 0, "image_model"))
    }
}
