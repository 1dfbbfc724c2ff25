/*
 * For each of four wire formats, WireBodies builds a request body from a system text, one user
 * question and the first cloud tool spec. ChatWire.stream posts that body to a local HttpServer,
 * which records it and replies with that format's canned server-sent events. The test then checks
 * both directions: the body holds the prompt, the question and the tool schema at the place that
 * format keeps it, and the parsed deltas add up to thinking "Hmm", text "Hello" and a single
 * web_search call, ending with done.
 */
package com.mireto.companion.data

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A turn for each wire format: the body WireBodies builds, and the deltas ChatWire parses from a streamed reply. */
class ChatWireTest {
    /** Per format: a streamed reply that thinks "Hmm", says "Hello" and calls web_search, and where the body keeps the tool schema. */
    private val cases = mapOf<WireFormat, Pair<List<String>, (JSONObject) -> JSONObject>>(
        WireFormat.responses to (listOf(
            """{"type":"response.reasoning_summary_text.delta","delta":"Hmm"}""",
            """{"type":"response.output_text.delta","delta":"Hello"}""",
            """{"type":"response.output_item.done","item":{"type":"function_call","call_id":"c1","name":"web_search","arguments":"{\"query\":\"weather\"}"}}""",
            """{"type":"response.completed"}""",
        ) to { b -> b.getJSONArray("tools").getJSONObject(0).getJSONObject("parameters") }),
        WireFormat.anthropic to (listOf(
            """{"type":"content_block_start","index":0,"content_block":{"type":"thinking","thinking":""}}""",
            """{"type":"content_block_delta","index":0,"delta":{"type":"thinking_delta","thinking":"Hmm"}}""",
            """{"type":"content_block_stop","index":0}""",
            """{"type":"content_block_start","index":1,"content_block":{"type":"text","text":"Hello"}}""",
            """{"type":"content_block_stop","index":1}""",
            """{"type":"content_block_start","index":2,"content_block":{"type":"tool_use","id":"c1","name":"web_search"}}""",
            """{"type":"content_block_delta","index":2,"delta":{"type":"input_json_delta","partial_json":"{\"query\":"}}""",
            """{"type":"content_block_delta","index":2,"delta":{"type":"input_json_delta","partial_json":"\"weather\"}"}}""",
            """{"type":"content_block_stop","index":2}""",
            """{"type":"message_stop"}""",
        ) to { b -> b.getJSONArray("tools").getJSONObject(0).getJSONObject("input_schema") }),
        WireFormat.gemini to (listOf(
            """{"candidates":[{"content":{"parts":[{"text":"Hmm","thought":true},{"text":"Hello"}]}}]}""",
            """{"candidates":[{"content":{"parts":[{"functionCall":{"name":"web_search","args":{"query":"weather"}},"thoughtSignature":"sig"}]},"finishReason":"STOP"}]}""",
        ) to { b -> b.getJSONArray("tools").getJSONObject(0).getJSONArray("functionDeclarations").getJSONObject(0).getJSONObject("parameters") }),
        WireFormat.chatCompletions to (listOf(
            """{"choices":[{"delta":{"content":"<think>Hmm</think>Hello","reasoning":null}}]}""",
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"id":"c1","function":{"name":"web_search","arguments":"{\"query\":"}}]}}]}""",
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"function":{"arguments":"\"weather\"}"}}]},"finish_reason":"tool_calls"}]}""",
            "[DONE]",
        ) to { b -> b.getJSONArray("tools").getJSONObject(0).getJSONObject("function").getJSONObject("parameters") }),
    )

    @Test fun eachFormatSendsItsBodyAndParsesItsStream() = runBlocking {
        // Filled by the server's handler and read only after stream returns for that format.
        val bodies = mutableMapOf<String, JSONObject>()
        // Port 0 lets the system pick a free port, which the route below reads back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // One handler serves every format: the path names it, so "/gemini" selects
        // WireFormat.gemini and its canned events.
        server.createContext("/") { exchange ->
            val format = WireFormat.valueOf(exchange.requestURI.path.trim('/'))
            bodies[format.name] = JSONObject(exchange.requestBody.readBytes().decodeToString())
            // Each canned event is framed as an SSE data line followed by a blank line, and
            // "[DONE]" is sent the same way.
            val sse = cases.getValue(format).first.joinToString("") { "data: $it\n\n" }.toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/event-stream")
            // The length is known up front, so the reply is sent with a fixed Content-Length, and
            // closing the body ends the stream.
            exchange.sendResponseHeaders(200, sse.size.toLong())
            exchange.responseBody.use { it.write(sse) }
        }
        server.start()
        try {
            val question = PhoneMessage(role = "user", text = "What's the weather?")
            for ((format, case) in cases) {
                // The first spec's schema must list "query" first under required, as checked
                // below.
                val body = WireBodies.body(format, WireInput("some-model", "Be brief.", listOf(question), CloudTools.specs.take(1)))
                // The URL's last path segment carries the format name that the handler dispatches
                // on.
                val route = WireRoute(format, "http://127.0.0.1:${server.address.port}/${format.name}", emptyMap(), false)
                val deltas = mutableListOf<WireDelta>()
                // Deltas are collected in the order the callback receives them.
                ChatWire().stream(route, body) { deltas += it }

                val sent = bodies.getValue(format.name)
                // case.second finds the schema where the format keeps it, such as
                // tools[0].input_schema for anthropic; the format name is the assertion message,
                // so a failure shows which format broke.
                assertEquals(format.name, "query", case.second(sent).getJSONArray("required").getString(0))
                assertTrue(format.name, sent.toString().contains("Be brief.") && sent.toString().contains("What's the weather?"))
                // The thinking has to be gathered from different places: a <think> tag inside the
                // content for chatCompletions, and a part flagged thought for gemini.
                assertEquals(format.name, "Hmm", deltas.joinToString("") { it.thinking })
                assertEquals(format.name, "Hello", deltas.joinToString("") { it.text })
                // single() fails on zero calls or more than one. For anthropic and
                // chatCompletions, the arguments arrive in two fragments that must join into valid
                // JSON.
                val call = deltas.mapNotNull { it.toolCall }.single()
                assertEquals(format.name, "web_search", call.name)
                assertEquals(format.name, "weather", JSONObject(call.arguments).getString("query"))
                // Whatever a format's final event is, the last delta must carry done.
                assertTrue(format.name, deltas.last().done)
            }
        } finally {
            // Runs even when an assertion fails, so the port is released; 0 means no wait for open
            // exchanges.
            server.stop(0)
        }
    }
}
