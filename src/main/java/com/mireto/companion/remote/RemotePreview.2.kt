/*
 * Builds the demo conversation payloads as org.json arrays of entries tagged "flow_step" or
 * "text". stamp gives a createdAt object holding the current UTC time minus the given seconds,
 * formatted as "uuuu-MM-dd HH:mm:ss". agentSteps parses one fixed JSON literal of subagent tool
 * steps, and richCards assembles a weather step, a local API step, a live SVG chart step and text
 * replies. Tool output is kept as JSON serialized into a "text" field, so a reader has to parse it
 * a second time. The functions share no state, and each call builds new objects.
 */
package com.mireto.companion.remote

import com.mireto.companion.data.obj
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/* Built-in demo conversation payloads. */

fun stamp(secondsAgo: Long): JSONObject = obj(
    "createdAt" to LocalDateTime.now(ZoneOffset.UTC)
        .minusSeconds(secondsAgo)
        .format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss"))
)

/**
 * The raw string is parsed on every call, so each caller gets its own array. The steps follow one
 * subagent lifecycle: spawn_agent returns agent_id values, and wait_agent, send_input and
 * close_agent refer back to those ids ("subagent-docs" and "subagent-store"). Quotes inside each
 * flowResults text are escaped because that text is itself a JSON document.
 */
fun agentSteps(): JSONArray = JSONArray(
    """[
    {"type":"flow_step","id":"p5","title":"update_plan","flowName":"update_plan","flowRunStatus":"success",
     "flowParams":{"explanation":"Docs and the store listing go to subagents; the rest stays here.","plan":[
       {"step":"Check the docs for 2.5.6","status":"completed"},{"step":"Review the store listing","status":"in_progress"},
       {"step":"Write the launch post","status":"pending"}]}},
    {"type":"flow_step","id":"s5a","title":"spawn_agent","flowName":"spawn_agent","flowRunStatus":"success",
     "flowParams":{"description":"Check the docs for 2.5.6","message":"Read the 2.5.6 docs and list anything out of date."},
     "flowResults":[{"content":[{"type":"text","text":"{\"agent_id\":\"subagent-docs\",\"nickname\":\"docs\",\"state\":\"completed\",\"result\":\"Two pages still show the old shortcut.\",\"duration_ms\":58000}"}]}]},
    {"type":"flow_step","id":"s5b","title":"spawn_agent","flowName":"spawn_agent","flowRunStatus":"success",
     "flowParams":{"description":"Review the store listing","message":"Compare the store listing with the release notes."},
     "flowResults":[{"content":[{"type":"text","text":"{\"agent_id\":\"subagent-store\",\"nickname\":\"store\"}"}]}]},
    {"type":"flow_step","id":"w5","title":"wait_agent","flowName":"wait_agent","flowRunStatus":"success",
     "flowParams":{"targets":["subagent-docs"]},
     "flowResults":[{"content":[{"type":"text","text":"{\"agents\":[{\"agent_id\":\"subagent-docs\",\"state\":\"completed\",\"result\":\"Two pages still show the old shortcut.\"}],\"timed_out\":false}"}]}]},
    {"type":"flow_step","id":"m5","title":"send_input","flowName":"send_input","flowRunStatus":"success",
     "flowParams":{"target":"subagent-store","message":"Skip the screenshots; they're being redone."},
     "flowResults":[{"content":[{"type":"text","text":"{\"agent_id\":\"subagent-store\",\"delivery\":\"queued\"}"}]}]},
    {"type":"flow_step","id":"c5","title":"close_agent","flowName":"close_agent","flowRunStatus":"success",
     "flowParams":{"target":"subagent-store"},
     "flowResults":[{"content":[{"type":"text","text":"{\"agent_id\":\"subagent-store\"}"}]}]},
    {"type":"text","id":"text-5","text":"The docs need two fixes; I stopped the store review until the new screenshots land."}]"""
)

/**
 * Returns five entries in display order: weather step f5, text-5, local_api step f6, render_live
 * step f7 and text-6.
 */
fun richCards(): JSONArray {
    // The whole object is turned into a string and placed in f5's text content, not nested as
    // JSON. hourlyForecast has eight entries for i = 0..7, at hours 12 to 19. The icon index wraps
    // with i % 6, so i = 6 and i = 7 reuse the first two icons. The temperature drops by 0.6 per
    // hour, so i = 7 gives about 14.2. The third daily entry has no precipitationProbability, so a
    // reader must handle that key being absent.
    val weather = obj(
        "status" to "ok",
        "units" to obj("temperature" to "celsius", "windSpeed" to "mph"),
        "locationName" to "Oslo",
        "administrativeArea" to "Oslo County",
        "temperature" to 18.4,
        "condition" to "Partly Cloudy",
        "conditionIcon" to "cloud.sun.fill",
        "temperatureHigh" to 21.0,
        "temperatureLow" to 11.5,
        "feelsLike" to 17.9,
        "humidity" to 64,
        "windSpeed" to 7.6,
        "uvIndex" to 3,
        "hourlyForecast" to JSONArray((0..7).map { i ->
            obj(
                "time" to "2026-10-05T${12 + i}:00",
                "conditionIcon" to listOf("sun.max.fill", "cloud.sun.fill", "cloud.fill", "cloud.drizzle.fill", "cloud.rain.fill", "cloud.fill")[i % 6],
                "temperature" to (18.4 - i * 0.6)
            )
        }),
        "dailyForecast" to JSONArray()
            .put(obj("date" to "2026-10-05", "conditionIcon" to "cloud.sun.fill", "temperatureLow" to 11.5, "temperatureHigh" to 21.0, "precipitationProbability" to 10))
            .put(obj("date" to "2026-10-06", "conditionIcon" to "cloud.rain.fill", "temperatureLow" to 9, "temperatureHigh" to 15, "precipitationProbability" to 70))
            .put(obj("date" to "2026-10-07", "conditionIcon" to "sun.max.fill", "temperatureLow" to 8, "temperatureHigh" to 17)),
        "displayed" to "This result is already displayed to the user as a native component."
    )

    // Each pair is a month label and a bar height in SVG user units.
    val bars = listOf("Jul" to 62, "Aug" to 78, "Sep" to 96)
    // x = 40 + i * 90 puts the bars at 40, 130 and 220. The last bar ends at 276, inside the
    // 320-wide viewBox. Each label is centred at x + 28, half the 56-unit bar width, and the
    // fragments are joined with no separator.
    val barsSvg = bars.mapIndexed { i, (label, h) ->
        val x = 40 + i * 90
        // Subtracting the height from 130 makes every bar end on the same baseline at y = 130; for
        // example, Sep with h = 96 starts at y = 34. The labels sit below that baseline at y =
        // 152, still inside the 160-unit height.
        val y = 130 - h
        "<rect x=\"$x\" y=\"$y\" width=\"56\" height=\"$h\" rx=\"8\" fill=\"#6366F1\"/>" +
                "<text x=\"${x + 28}\" y=\"152\" text-anchor=\"middle\" font-size=\"13\" fill=\"#888\">$label</text>"
    }.joinToString("")
    // A width of 100% with height auto lets the chart scale to its container while the viewBox
    // keeps the 2:1 aspect ratio.
    val widgetCode =
        "<svg viewBox=\"0 0 320 160\" xmlns=\"http://www.w3.org/2000/svg\" style=\"width:100%;height:auto;font-family:-apple-system,sans-serif\">$barsSvg</svg>"

    // f6 carries flowParams as a serialized string produced by toString, while f7 carries
    // executionParams as a nested object. In the jsx literal, \$ stops Kotlin from treating
    // "$1.2M" as a string template.
    return JSONArray()
        .put(
            obj(
                "type" to "flow_step", "id" to "f5", "title" to "Current Weather",
                "flowName" to "weather--current_weather", "flowRunStatus" to "success",
                "flowResults" to JSONArray().put(obj("content" to JSONArray().put(obj("type" to "text", "text" to weather.toString()))))
            )
        )
        .put(obj("type" to "text", "id" to "text-5", "text" to "It's mild in Oslo today, with rain on Tuesday."))
        .put(
            obj(
                "type" to "flow_step", "id" to "f6", "title" to "Local API",
                "flowName" to "local_api", "flowRunStatus" to "success",
                // flowParams is sent as a serialized JSON string
                "flowParams" to obj(
                    "path" to "delivery/render_native",
                    "params" to obj(
                        "title" to "Q3",
                        "jsx" to "<Card>\n" +
                                "  <CardHeader><CardTitle>Q3 at a glance</CardTitle><CardDescription>July to September</CardDescription></CardHeader>\n" +
                                "  <CardContent>\n" +
                                "    <StatGrid columns={3}>\n" +
                                "      <Stat label=\"Revenue\" value=\"\$1.2M\" trend=\"up\" tone=\"positive\" hint=\"vs Q2\" />\n" +
                                "      <Stat label=\"New users\" value=\"48K\" trend=\"up\" tone=\"positive\" />\n" +
                                "      <Stat label=\"Churn\" value=\"2.1%\" trend=\"down\" tone=\"positive\" />\n" +
                                "    </StatGrid>\n" +
                                "    <p>Growth came from <strong>Plus Cloud</strong> and the new Connectors.</p>\n" +
                                "    <img src=\"demo:q3-wide.png\" />\n" +
                                "    <Badge variant=\"outline\">Final</Badge><Badge>Q3</Badge>\n" +
                                "    <PromptButton prompt=\"Draft the Q4 plan from these numbers\">Plan Q4</PromptButton>\n" +
                                "  </CardContent>\n" +
                                "</Card>"
                    )
                ).toString()
            )
        )
        .put(
            obj(
                "type" to "flow_step", "id" to "f7", "title" to "Revenue by month",
                "flowName" to "delivery--render_live", "flowRunStatus" to "success",
                "executionParams" to obj(
                    "title" to "Revenue by month",
                    "widget_code" to widgetCode,
                    "loading_messages" to JSONArray().put("Drawing the chart")
                )
            )
        )
        .put(obj("type" to "text", "id" to "text-6", "text" to "Revenue grew each month, and September was the best yet."))
}
