package com.mireto.companion.stubs

import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for the cloud tools service, `https://api.nimbus.example` (`data/CloudTools.kt`):
 * - `POST /v1/link-read {url}` fetches the page (from a local server: [Pages] or any other
 *   reachable one) and answers `{data:{title, content}}` with its text;
 * - `POST /v1/search {query, max_results}` searches the [Pages] set and answers
 *   `{results:[{url, title, content}]}`, best match first;
 * - `POST /v1/images/generations {prompt, size}` and
 *   `POST /v1beta/models/{model}:generateContent` draw a plain JPEG showing the prompt and answer
 *   `{data:[{b64_json}]}` or Gemini's `candidates[].content.parts[].inlineData`.
 * Each call costs a Cloud point: 401 without a known access token, 402 without points.
 */
class CloudToolsService(private val accounts: Accounts, private val pages: Pages) : StubServer.Handler {
    private val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()

    override fun handle(request: RecordedRequest): MockResponse {
        val route = request.route
        val known = route == "/v1/link-read" || route == "/v1/search" || route == "/v1/images/generations" ||
            (route.startsWith("/v1beta/models/") && route.endsWith(":generateContent"))
        if (!known) return Accounts.refusal(404, "No such route.")
        accounts.charge(request)?.let { return it }
        val body = request.jsonBody()
        return when {
            route == "/v1/link-read" -> read(body.optString("url"))
            route == "/v1/search" -> search(body.optString("query"), body.optInt("max_results", 5))
            route == "/v1/images/generations" -> {
                val (w, h) = body.optString("size", "1024x1024").split('x').map { it.toIntOrNull() ?: 1024 }
                val image = Base64.getEncoder().encodeToString(draw(body.optString("prompt"), w, h))
                json(JSONObject().put("data", JSONArray().put(JSONObject().put("b64_json", image))))
            }
            else -> {
                val parts = body.optJSONArray("contents")?.optJSONObject(0)?.optJSONArray("parts")
                val prompt = parts?.optJSONObject(0)?.optString("text").orEmpty()
                val ratio = body.optJSONObject("generationConfig")?.optJSONObject("imageConfig")?.optString("aspectRatio") ?: "1:1"
                val (w, h) = when (ratio) { "3:2" -> 1536 to 1024; "2:3" -> 1024 to 1536; else -> 1024 to 1024 }
                val inline = JSONObject().put("mimeType", "image/jpeg").put("data", Base64.getEncoder().encodeToString(draw(prompt, w, h)))
                json(JSONObject().put("candidates", JSONArray().put(JSONObject().put("content", JSONObject()
                    .put("role", "model").put("parts", JSONArray().put(JSONObject().put("inlineData", inline)))))))
            }
        }
    }

    private fun read(url: String): MockResponse {
        val page = runCatching {
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) return Accounts.refusal(422, "The page answered ${response.code}.")
                response.body?.string().orEmpty()
            }
        }.getOrElse { return Accounts.refusal(422, "The page couldn't be fetched.") }
        val title = Regex("(?is)<title[^>]*>(.*?)</title>").find(page)?.groupValues?.get(1)?.let(::unescape)?.trim().orEmpty()
        return json(JSONObject().put("data", JSONObject().put("title", title).put("content", text(page))))
    }

    private fun search(query: String, max: Int): MockResponse {
        val words = query.lowercase().split(Regex("\\W+")).filter { it.length > 2 }
        val results = JSONArray()
        pages.all()
            .map { page -> page to words.count { (page.title + " " + page.text).lowercase().contains(it) } }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
            .take(max)
            .forEach { (page, _) -> results.put(JSONObject().put("url", page.url).put("title", page.title).put("content", page.text)) }
        return json(JSONObject().put("results", results))
    }

    companion object {
        /** The readable text of an HTML page: scripts and styles dropped, tags as breaks. */
        fun text(html: String): String = unescape(
            html.replace(Regex("(?is)<(script|style|head)[^>]*>.*?</\\1>"), " ")
                .replace(Regex("(?i)</?(p|div|h[1-6]|li|br|tr)[^>]*>"), "\n")
                .replace(Regex("<[^>]+>"), " "),
        ).lines().map { it.replace(Regex("\\s+"), " ").trim() }.filter { it.isNotEmpty() }.joinToString("\n")

        private fun unescape(text: String) = text.replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&")

        /** A plain [width]×[height] JPEG: a colour taken from the prompt, with the prompt written on it. */
        fun draw(prompt: String, width: Int, height: Int): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.color = Color.getHSBColor((prompt.hashCode() and 0xffff) / 65535f, 0.35f, 0.9f)
            g.fillRect(0, 0, width, height)
            // Text needs fonts; a machine without any still gets the plain colour.
            runCatching {
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                g.color = Color.DARK_GRAY
                g.font = Font(Font.SANS_SERIF, Font.PLAIN, width / 20)
                val lines = mutableListOf("")
                for (word in prompt.split(' ')) {
                    val line = (lines.last() + " " + word).trim()
                    if (g.fontMetrics.stringWidth(line) > width * 0.85 && lines.last().isNotEmpty()) lines += word else lines[lines.lastIndex] = line
                }
                val step = g.fontMetrics.height
                var y = (height - step * lines.size) / 2 + g.fontMetrics.ascent
                for (line in lines) {
                    g.drawString(line, (width - g.fontMetrics.stringWidth(line)) / 2, y)
                    y += step
                }
            }
            g.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(image, "jpeg", it) }.toByteArray()
        }
    }
}
