package com.mireto.companion

import com.mireto.companion.data.ChatWire
import com.mireto.companion.data.ModelInfo
import com.mireto.companion.data.ProviderKey
import com.mireto.companion.data.Routes
import com.mireto.companion.data.WireFormat
import com.mireto.companion.data.await
import com.mireto.companion.remote.objects

import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// Reads the models an own provider key offers from the provider's model list, sent with the same
// headers as the key's turns.
internal class KeyModelsLoader(private val http: OkHttpClient, private val key: ProviderKey) {
    suspend operator fun invoke(): List<ModelInfo> {
        val route = Routes.own(key, "")
        val path = when (key.preset.format) {
            WireFormat.anthropic -> "/v1/models"
            WireFormat.gemini -> "/v1beta/models"
            WireFormat.chatCompletions, WireFormat.responses -> "/models"
        }
        val request = Request.Builder().url(key.base + path)
        route.headers.forEach { (name, value) -> request.header(name, value) }
        http.newCall(request.build()).await().use { response ->
            // A refused key reads as the turns' own message for it.
            if (!response.isSuccessful) throw ChatWire.statusError(response.code, false)
            val json = JSONObject(response.body!!.string())
            return when (key.preset.format) {
                // Gemini names models "models/<id>" and lists which calls each takes; only the
                // ones that generate content can chat.
                WireFormat.gemini -> json.optJSONArray("models")?.objects().orEmpty()
                    .filter { m -> m.optJSONArray("supportedGenerationMethods")?.toString()?.contains("\"generateContent\"") == true }
                    .map { m ->
                        val id = m.getString("name").removePrefix("models/")
                        ModelInfo(id, m.optString("displayName").ifEmpty { id })
                    }
                WireFormat.anthropic -> json.optJSONArray("data")?.objects().orEmpty().map { m ->
                    ModelInfo(m.getString("id"), m.optString("display_name").ifEmpty { m.getString("id") })
                }
                WireFormat.chatCompletions, WireFormat.responses -> json.optJSONArray("data")?.objects().orEmpty().map { m ->
                    ModelInfo(m.getString("id"), m.optString("name").ifEmpty { m.getString("id") })
                }
            }
        }
    }
}
