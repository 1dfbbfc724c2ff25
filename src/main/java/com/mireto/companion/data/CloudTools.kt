/*
 * Executes the three model-callable tools (web search, link reading and image creation) by posting
 * JSON to the service through one shared post helper, then wrapping each answer in a ToolResult
 * inside a CloudToolOutput. run parses the call's arguments, validates them, picks a branch by
 * tool name, and turns exceptions other than cancellation into error results, so callers receive
 * an output instead of a throw. post maps HTTP statuses to error kinds, which run turns into
 * instructions for the model. The companion holds the tool specs, activity labels and helpers for
 * trimming text and for building or reading the generateContent request shape.
 */
package com.mireto.companion.data

import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Runs the tools the model may call against the cloud service,
// signed with the user's credentials.
class CloudTools(
    private val http: OkHttpClient,
    private val base: String = "https://api.nimbus.example"
) {
    /**
     * Work runs on the IO dispatcher. imageModel is used only by create_image, where a google/
     * prefix selects the generateContent endpoint and any other value goes to the
     * images/generations endpoint.
     */
    suspend fun run(call: ToolCall, credentials: CloudCredentials, imageModel: String = defaultImage): CloudToolOutput =
        withContext(Dispatchers.IO) {
            // Builds an error result carrying the call's id and name so the model can match it to
            // its call; kind holds the CloudError kind when there is one.
            fun failure(message: String, kind: String? = null) =
                CloudToolOutput(ToolResult(call.id, call.name, message, true, errorKind = kind))

            try {
                // Malformed or non-object arguments become an empty object, so each branch fails
                // its own validation instead of throwing; for example, a missing query gives
                // length 0, which is below 5.
                val arguments = runCatching { JSONObject(call.arguments) }.getOrDefault(JSONObject())
                when (call.name) {
                    "web_search" -> {
                        val query = arguments.optString("query").trim()
                        // The length check comes after trimming, so "  abc  " counts as 3
                        // characters and is rejected without a network call.
                        if (query.length < 5) {
                            return@withContext failure("The search query must be at least 5 characters.")
                        }
                        // Asks for at most 5 results, with no domain filter and no generated
                        // answer.
                        val body = obj(
                            "query" to query,
                            "include_answer" to false,
                            "model" to "tavily/tavily",
                            "include_domains" to JSONArray(),
                            "topic" to "general",
                            "max_results" to 5
                        )
                        val answer = post(
                            "/v1/search", body, "web_search|features/tavily/search", "Web Search",
                            credentials
                        )
                        val sources = mutableListOf<ToolSource>()
                        val results = mutableListOf<String>()
                        // A missing results array falls through to the "No results" text rather
                        // than an error.
                        val items = answer.optJSONArray("results")
                        if (items != null) {
                            for (index in 0 until items.length()) {
                                val item = items.optJSONObject(index) ?: continue
                                val url = item.optString("url")
                                // Entries without a URL are skipped and take no number, so the
                                // numbering counts only kept sources.
                                if (url.isBlank()) continue
                                val title = item.optString("title", url)
                                sources.add(ToolSource(title = title, url = url))
                                val content = item.optString("content")
                                // The label uses sources.size after the add, so [n] matches the
                                // nth entry of sources; for example, if items 0 and 2 are kept,
                                // they become [1] and [2]. Excerpts are capped at 1200 characters
                                // plus an ellipsis.
                                results.add("[${sources.size}] $title\nURL: $url\n${trim(content, 1200)}")
                            }
                        }
                        CloudToolOutput(
                            ToolResult(
                                callId = call.id,
                                name = call.name,
                                content = if (results.isEmpty()) "No results for \"$query\"." else results.joinToString("\n\n"),
                                sources = sources
                            )
                        )
                    }
                    "read_link" -> {
                        val url = arguments.optString("url").trim()
                        // URI throws on bad syntax; runCatching turns that into null, which the
                        // scheme check below then rejects.
                        val parsed = runCatching { URI(url) }.getOrNull()
                        // A scheme-less input such as "example.org/page" has a null scheme, and a
                        // URI with no host is also refused, so only absolute http or https URLs
                        // reach the service.
                        if (parsed?.scheme?.lowercase(Locale.ROOT) !in listOf("http", "https")
                            || parsed?.host.isNullOrEmpty()
                        ) {
                            return@withContext failure("The url must be a full http or https URL.")
                        }
                        val body = obj("url" to url, "model" to "jina/jina")
                        val answer = post("/v1/link-read", body, "web_fetch|mireto_ai", "Read Link", credentials)
                        // Reads fields from a nested "data" object when one is present, otherwise
                        // from the top level.
                        val data = answer.optJSONObject("data") ?: answer
                        // parsed is non-null here because a null parse fails the check above. The
                        // host becomes the title when the answer has none.
                        val title = data.optString("title", parsed!!.host)
                        // Falls back to "text" when "content" is absent; if both are absent, page
                        // is empty and the call fails.
                        val page = data.optString("content", data.optString("text"))
                        if (page.isEmpty()) {
                            return@withContext failure("The page had no readable text.")
                        }
                        // Page text is capped at 30000 characters.
                        CloudToolOutput(
                            ToolResult(
                                callId = call.id,
                                name = call.name,
                                content = "$title\nURL: $url\n\n${trim(page, 30000)}",
                                sources = listOf(ToolSource(title = title, url = url))
                            )
                        )
                    }
                    "create_image" -> {
                        val prompt = arguments.optString("prompt").trim()
                        if (prompt.isEmpty()) {
                            return@withContext failure("The prompt is empty.")
                        }
                        // A missing or unknown size falls through to the square shape on both
                        // image paths.
                        val size = arguments.optString("size", "square")
                        val bytes = if (imageModel.startsWith("google/")) {
                            // For "google/x" the path gets "x", while the full model name is sent
                            // in the modelName header; this call allows 180000 ms instead of the
                            // default 60000.
                            val suffix = imageModel.substringAfter('/')
                            val body = geminiBody(prompt, size)
                            val json = post(
                                "/v1beta/models/$suffix:generateContent", body, "image_create|features/gemini/create",
                                "Gemini Image Create", credentials, mapOf("modelName" to imageModel), 180_000
                            )
                            // A missing image becomes a CloudError of kind "other", and the catch
                            // below passes its message to the model.
                            geminiImage(json) ?: throw CloudError("other", "The image service sent no image.")
                        } else {
                            // Shape names map to pixel sizes; anything else gets the square size.
                            val ratio = when (size) {
                                "landscape" -> "1536x1024"
                                "portrait" -> "1024x1536"
                                else -> "1024x1024"
                            }
                            val body = obj(
                                "model" to imageModel,
                                "prompt" to prompt,
                                "n" to 1,
                                "size" to ratio,
                                "output_format" to "jpeg"
                            )
                            val json = post(
                                "/v1/images/generations", body, "image_create|features/open_ai/create",
                                "OpenAI Image Create", credentials, timeout = 180_000
                            )
                            val data = json.optJSONArray("data")?.optJSONObject(0)
                            val base64 = data?.optString("b64_json").orEmpty()
                            // Inline base64 is preferred, and the url is used only when no base64
                            // is present.
                            if (base64.isNotEmpty()) {
                                Base64.getDecoder().decode(base64)
                            } else {
                                val link = data?.optString("url").orEmpty()
                                // Only https links are downloaded. A missing url is an empty
                                // string, which has a null scheme, and the exception's message
                                // reaches the model through the generic catch.
                                if (URI(link).scheme != "https") {
                                    throw IllegalArgumentException("The image service sent no image.")
                                }
                                val request = Request.Builder().url(link).build()
                                // The download uses the same client without the credential
                                // headers, with a 30 MiB cap and a 60000 ms timeout passed to
                                // readBytes.
                                val (status, image) = readBytes(http.newCall(request), 30 * 1024 * 1024, 60_000)
                                if (status !in 200 until 300) {
                                    throw IllegalStateException("The image couldn't be downloaded.")
                                }
                                image
                            }
                        }
                        // This check covers both paths; 30 * 1024 * 1024 is 31457280 bytes.
                        if (bytes.isEmpty() || bytes.size > 30 * 1024 * 1024) {
                            throw IllegalArgumentException("The image service sent no readable image.")
                        }
                        // The bytes travel beside the result, under a new id.
                        val imageId = newId()
                        // The result text carries only the image id, so the caller must look up
                        // the bytes in images under that same id.
                        CloudToolOutput(
                            ToolResult(
                                call.id, call.name, "The image was created and is shown to the user.",
                                imageIds = listOf(imageId)
                            ),
                            images = mapOf(imageId to bytes)
                        )
                    }
                    else -> failure("There's no tool named ${call.name}.")
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so coroutine cancellation propagates; without this
                // clause, the Exception catch below would swallow it.
                throw error
            } catch (error: CloudError) {
                // For outOfPoints and signIn the model gets a fixed instruction; for other kinds
                // the error's own message is passed through.
                val model = when (error.kind) {
                    "outOfPoints" -> "The user is out of Nimbus Hub points, so the tool didn't run. Tell the user; don't try it again."
                    "signIn" -> "The user's Nimbus account needs to sign in again, so the tool didn't run."
                    else -> error.message ?: "The tool couldn't finish."
                }
                // The kind is kept in errorKind, so the caller can tell sign-in and points
                // problems apart from other failures.
                failure(model, error.kind)
            } catch (error: Exception) {
                // Any other exception, such as a failed download or invalid base64 on the
                // images/generations path, becomes a failure with no kind.
                failure(error.message ?: "The tool couldn't reach Nimbus Hub.")
            }
        }

    /**
     * Sends a signed JSON POST and returns the parsed answer object, or throws CloudError on a
     * non-2xx status or an unreadable body.
     */
    private suspend fun post(
        path: String,
        body: JSONObject,
        commandKey: String,
        title: String,
        credentials: CloudCredentials,
        headers: Map<String, String> = emptyMap(),
        timeout: Long = 60_000
    ): JSONObject {
        // Trailing slashes are trimmed from base, so path must start with "/". Spaces in the title
        // are encoded as %20, so "Web Search" becomes "Web%20Search". Extra headers are applied
        // after the fixed ones, so one with the same name replaces it.
        val request = Request.Builder()
            .url(base.trimEnd('/') + path)
            .header("accessToken", credentials.accessToken)
            .header("client_id", credentials.clientId)
            .header("commandKey", commandKey)
            .header(
                "commandTitle",
                URLEncoder.encode(title, "UTF-8").replace("+", "%20")
            )
            .apply { headers.forEach { (key, value) -> header(key, value) } }
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // Answers are read with a 48 MiB cap.
        val (status, answer) = readBytes(http.newCall(request), 48 * 1024 * 1024, timeout)
        if (status !in 200 until 300) {
            // Statuses 401, 403 and 444 are treated as sign-in problems, 402 as running out of
            // points, and every other non-2xx status as "other".
            val kind = when (status) {
                401, 403, 444 -> "signIn"
                402 -> "outOfPoints"
                else -> "other"
            }
            throw CloudError(kind, "The Cloud tool couldn't finish ($status).")
        }
        // A body that isn't a JSON object, including one decoded in the platform's default
        // charset, becomes a CloudError of kind "other".
        return runCatching { JSONObject(String(answer)) }.getOrElse {
            throw CloudError("other", "Nimbus Hub sent an answer the app can't read.")
        }
    }

    companion object {
        // Image models the create_image tool can use; the google/ ones
        // go through the generateContent endpoint.
        const val defaultImage = "openai/gpt-image-2.5-flare"
        /**
         * Lists the model names offered for create_image; run itself accepts any imageModel string
         * and checks only the google/ prefix.
         */
        val imageModels = setOf(
            defaultImage,
            "openai/gpt-image-2.5-sunburst",
            "openai/gpt-image-2",
            "google/gemini-3.1-flash-lite-image",
            "google/gemini-3.1-flash-image-preview",
            "google/gemini-3-pro-image-preview"
        )

        /**
         * Parameter schemas for the model's tool calls; each name here must match a branch in run
         * and a label in activity.
         */
        val specs = listOf(
            ToolSpec(
                name = "web_search",
                description = "Search the web for current information: recent events, facts you aren't sure of, or anything the user asks you to look up. Returns results with titles, URLs and excerpts. Mention the sources you use.",
                parameters = obj(
                    "type" to "object",
                    "properties" to obj(
                        "query" to obj(
                            "type" to "string",
                            "description" to "What to search for, as a search engine query of at least 5 characters."
                        )
                    ),
                    "required" to JSONArray().put("query")
                )
            ),
            ToolSpec(
                name = "read_link",
                description = "Read the text of a web page or online document, from a URL the user gave or a search returned.",
                parameters = obj(
                    "type" to "object",
                    "properties" to obj(
                        "url" to obj(
                            "type" to "string",
                            "description" to "The full http or https URL."
                        )
                    ),
                    "required" to JSONArray().put("url")
                )
            ),
            ToolSpec(
                name = "create_image",
                description = "Create an image from a description. The image is shown to the user in the chat, so don't repeat it as a link; say briefly what you made.",
                parameters = obj(
                    "type" to "object",
                    "properties" to obj(
                        "prompt" to obj(
                            "type" to "string",
                            "description" to "A detailed description of the image."
                        ),
                        "size" to obj(
                            "type" to "string",
                            "enum" to JSONArray(listOf("square", "landscape", "portrait")),
                            "description" to "The image's shape. Square if unsure."
                        )
                    ),
                    "required" to JSONArray().put("prompt")
                )
            )
        )

        /**
         * Maps a tool name to a progress label; unknown names get a generic label.
         */
        fun activity(name: String) = when (name) {
            "web_search" -> "Searching the web"
            "create_image" -> "Creating an image"
            "read_link" -> "Reading the page"
            else -> "Using a tool"
        }

        /**
         * The limit counts characters after whitespace is trimmed, and the ellipsis is extra, so
         * the result can be limit + 1 characters; with limit 5, "  abcdefg " becomes "abcde…".
         */
        fun trim(text: String, limit: Int): String {
            val clean = text.trim()
            return if (clean.length <= limit) clean else clean.take(limit) + "…"
        }

        /**
         * Wraps the prompt as a single user turn and requests both text and image output. Shapes
         * map to aspect ratios, and anything unrecognised becomes 1:1.
         */
        fun geminiBody(prompt: String, shape: String) = obj(
            "contents" to JSONArray().put(
                obj(
                    "role" to "user",
                    "parts" to JSONArray().put(obj("text" to prompt))
                )
            ),
            "generationConfig" to obj(
                "responseModalities" to JSONArray(listOf("TEXT", "IMAGE")),
                "imageConfig" to obj(
                    "aspectRatio" to when (shape) {
                        "landscape" -> "3:2"
                        "portrait" -> "2:3"
                        else -> "1:1"
                    }
                )
            )
        )

        /**
         * Walks every candidate and every part and returns the first inlineData that decodes to
         * non-empty bytes; invalid base64 is skipped rather than thrown.
         */
        fun geminiImage(json: JSONObject): ByteArray? {
            val candidates = json.optJSONArray("candidates") ?: return null
            for (index in 0 until candidates.length()) {
                val parts = candidates.optJSONObject(index)?.optJSONObject("content")
                    ?.optJSONArray("parts") ?: continue
                for (part in 0 until parts.length()) {
                    val base64 = parts.optJSONObject(part)
                        ?.optJSONObject("inlineData")
                        ?.optString("data").orEmpty()
                    if (base64.isNotEmpty()) {
                        runCatching { Base64.getDecoder().decode(base64) }
                            .getOrNull()
                            ?.takeIf { it.isNotEmpty() }
                            ?.let { return it }
                    }
                }
            }
            // Null means no part held an image, and run turns that into a CloudError.
            return null
        }
    }
}
