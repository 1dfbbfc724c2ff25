/*
 * Builds demo hub data in memory: a task board, a conversation of user prompts paired with route
 * cards, and canned step transcripts. The mutable tasks list is the shared state: message()
 * appends queued tasks, action() changes a task in place, and state() and steps() read whatever
 * the list holds when called. Route objects come from routed() or inline objects, and card() wraps
 * each one and stamps its request id. Seed timestamps are offsets from the moment the object is
 * created.
 */
package com.mireto.companion.remote

import com.mireto.companion.data.obj
import org.json.JSONArray
import org.json.JSONObject

// Demo data for device preview: a conversation tab, the task board, some
// local work, and every route card shape.
internal class HubPreview {
    /**
     * The board that every public method uses; its JSONObjects are changed in place, so a later
     * state() call shows edits made by message() and action().
     */
    private val tasks: MutableList<JSONObject>
    /**
     * Counts message() calls to build new ids: the third call yields t-new-3 and s-new-3.
     */
    private var count = 0
    /**
     * Taken once at construction, so seed ages stay fixed: the dinner task was requested 9 *
     * minute, 540,000 ms, before this instant.
     */
    private val now = System.currentTimeMillis().toDouble()
    private val minute = 60_000.0

    /**
     * Seeds one task in each of the states running, needs, done and waiting, at positions 1 to 4;
     * only the needs task carries a question, which action("answer") later removes.
     */
    init {
        tasks = mutableListOf(
            obj(
                "id" to "t-research", "sessionId" to "s-research",
                "title" to "Compare laptops under \$1,500", "state" to "running",
                "step" to "Comparing battery tests from three reviews",
                "request" to "Compare laptops under \$1,500 by battery life",
                "requestedAt" to now - 4 * minute, "startedAt" to now - 4 * minute,
                "position" to 1,
            ),
            obj(
                "id" to "t-dinner", "sessionId" to "s-dinner",
                "title" to "Book dinner for four", "state" to "needs",
                "request" to "Book a table for four on Friday",
                "requestedAt" to now - 9 * minute, "startedAt" to now - 9 * minute,
                "position" to 2,
                "question" to obj(
                    "id" to "q-time",
                    "title" to "Which time works?",
                    "message" to "Two tables are free on Friday.",
                    "mode" to "select_or_input",
                    "options" to JSONArray()
                        .put(obj("label" to "7:00 PM", "value" to "19:00"))
                        .put(obj("label" to "8:30 PM", "value" to "20:30")),
                ),
            ),
            obj(
                "id" to "t-report", "sessionId" to "s-report",
                "title" to "Summarize the Q3 report", "state" to "done",
                "request" to "Summarize the Q3 report",
                "requestedAt" to now - 30 * minute, "startedAt" to now - 30 * minute,
                "finishedAt" to now - 27 * minute,
                "result" to "Revenue grew **18%** to \$4.2M.\n\n- Subscriptions led the growth\n- Hardware sales were flat\n- Costs fell 3%",
                "position" to 3,
                // Files and links the result produced.
                "deliverables" to JSONArray()
                    .put(deliverable("file", "/Users/me/Documents/Q3 summary.pdf", "Q3 summary"))
                    .put(deliverable("link", "https://www.example.com/q3", "Q3 dashboard")),
            ),
            obj(
                "id" to "t-newsletter", "sessionId" to "s-newsletter",
                "title" to "Draft the newsletter", "state" to "waiting",
                "request" to "Draft this month's newsletter",
                "requestedAt" to now - 60_000.0, "position" to 4,
            ),
        )
    }

    private fun deliverable(type: String, url: String, title: String) =
        obj("type" to type, "url" to url, "title" to title)

    /**
     * Seven user prompts, each followed by its route card, covering the outcomes task, queued,
     * stop, ask and which; the routed entries point at seed tasks, so t-dinner resolves to session
     * s-dinner.
     */
    val messages: List<JSONObject> = listOf(
        ask("r1", "Compare laptops under \$1,500 by battery life"),
        card("r1", routed("r1", "task", "t-research", "Compare laptops under \$1,500", "Compare laptops under \$1,500 by battery life")),
        ask("r2", "Book a table for four on Friday"),
        card("r2", routed("r2", "task", "t-dinner", "Book dinner for four", "Book a table for four on Friday")),
        ask("r3", "Summarize the Q3 report"),
        card("r3", routed("r3", "task", "t-report", "Summarize the Q3 report", "Summarize the Q3 report")),
        ask("r4", "Draft this month's newsletter"),
        card("r4", routed("r4", "queued", "t-newsletter", "Draft the newsletter", "Draft this month's newsletter")),
        ask("r5", "Stop the photo import"),
        card("r5", obj("outcome" to "stop", "targetSessionId" to "s-import", "targetTitle" to "Import vacation photos", "text" to "Stop the photo import")),
        ask("r6", "How is the website deploy going?"),
        card(
            "r6",
            obj(
                "outcome" to "ask",
                "targetSessionId" to "s-deploy",
                "targetTitle" to "Deploy the website",
                "text" to "How is the website deploy going?",
                "state" to "done",
                "startedAt" to now - 2 * minute,
                "finishedAt" to now - 2 * minute + 6_000,
                "answer" to "The deploy finished. All 42 checks passed and the site is live.",
            ),
        ),
        ask("r7", "Add the screenshots too"),
        card(
            "r7",
            obj(
                "outcome" to "which",
                "text" to "Add the screenshots too",
                "options" to JSONArray()
                    .put(obj("sessionId" to "s-research", "title" to "Compare laptops under \$1,500"))
                    .put(obj("sessionId" to "s-planning", "title" to "Weekly planning")),
            ),
        ),
    )

    private fun ask(id: String, text: String) =
        obj("id" to "u-$id", "role" to "user", "content" to text)

    /**
     * Wraps a route in an assistant message holding one hub_route flow step; put adds requestId to
     * the passed route itself, so for id r2 the message gets id live-voice-hub-r2 and the step
     * card-r2.
     */
    private fun card(id: String, route: JSONObject) = obj(
        "id" to "live-voice-hub-$id",
        "role" to "assistant",
        "content" to JSONArray().put(
            obj(
                "type" to "flow_step",
                "id" to "card-$id",
                "flowName" to "hub_route",
                "hubRoute" to route.put("requestId", id),
            ),
        ),
    )

    /**
     * The session id comes from the task id by swapping the t- prefix for s-, so t-research gives
     * s-research.
     */
    private fun routed(id: String, outcome: String, task: String, title: String, text: String) = obj(
        "outcome" to outcome,
        "taskId" to task,
        "targetSessionId" to "s-${task.removePrefix("t-")}",
        "targetTitle" to title,
        "text" to text,
        "via" to "typed",
    )

    /**
     * Rebuilt from tasks on each call; running counts tasks in running or needs, which for the
     * seed data is t-research and t-dinner, 2, equal to cap.
     */
    fun state() = obj(
        "hub" to obj("id" to "preview-conversation", "commandKey" to "agent|preview_agent"),
        "tasks" to JSONArray(tasks),
        "onThisMac" to JSONArray().put(
            obj("sessionId" to "s-planning", "title" to "Weekly planning", "step" to "Reading your calendar"),
        ),
        "running" to tasks.count { it.getString("state") in setOf("running", "needs") },
        "cap" to 2,
    )

    // A new message, or a correction of an earlier one ("replaces"): unless it
    // is forced onto a session, queue a matching task; return the user message
    // and its route card.
    fun message(body: JSONObject): Pair<JSONObject, JSONObject> {
        val requestId = body.getString("requestId")
        val text = body.getString("text")
        // optString gives an empty string when the key is absent, and takeIf turns that into null
        // so the request id is used instead.
        val replaces = body.optString("replaces").takeIf { it.isNotEmpty() }
        val force = body.optJSONObject("force")

        // Incremented on forced calls too, so a forced second call creates no t-new-2 task and the
        // next queued one is t-new-3.
        count++
        val taskId = "t-new-$count"
        if (force == null) {
            // Position is read before the add, so with the four seed tasks the first new one gets
            // 5.
            tasks.add(
                obj(
                    "id" to taskId,
                    "sessionId" to "s-new-$count",
                    "title" to text.take(60),
                    "state" to "waiting",
                    "request" to text,
                    "requestedAt" to System.currentTimeMillis().toDouble(),
                    "position" to tasks.size + 1,
                ),
            )
        }
        // A forced message becomes a steer card aimed at the given session with no task added; its
        // title is always Weekly planning, and a missing targetSessionId yields an empty string.
        val route = if (force != null) {
            obj(
                "outcome" to "steer",
                "targetSessionId" to force.optString("targetSessionId"),
                "targetTitle" to "Weekly planning",
                "text" to text,
            )
        } else {
            routed(requestId, "queued", taskId, text.take(60), text).put("targetSessionId", "s-new-$count")
        }
        // With replaces set to r4, both ids derive from r4: the user message becomes
        // live-voice-hub-user-r4 and the card live-voice-hub-r4, the same card id the seeded r4
        // card has.
        val idPart = replaces ?: requestId
        val user = ask(idPart, text).put("id", "live-voice-hub-user-${replaces ?: requestId}")
        return user to card(replaces ?: requestId, route)
    }

    /**
     * Returns an empty array when no task has this session id; otherwise the task's request
     * followed by the same fixed assistant steps for every task, with ids prefixed by the session
     * id.
     */
    fun steps(sessionId: String): JSONArray {
        val task = tasks.firstOrNull { it.optString("sessionId") == sessionId } ?: return JSONArray()
        return JSONArray()
            .put(obj("id" to "$sessionId-u", "role" to "user", "content" to task.optString("request")))
            .put(
                obj(
                    "id" to "$sessionId-a", "role" to "assistant",
                    "content" to JSONArray()
                        .put(obj("type" to "flow_step", "id" to "$sessionId-s1", "title" to "Searched the web", "flowRunStatus" to "success"))
                        .put(obj("type" to "flow_step", "id" to "$sessionId-s2", "title" to "Read three reviews", "flowRunStatus" to "success"))
                        .put(obj("type" to "text", "id" to "$sessionId-t", "text" to "Comparing battery tests now.")),
                ),
            )
    }

    /**
     * Changes the matching task in place and returns success for any action string, even one that
     * matches no branch and changes nothing; an unknown taskId returns an error object, while a
     * missing taskId or action key throws JSONException.
     */
    fun action(body: JSONObject): JSONObject {
        val task = tasks.firstOrNull { it.getString("id") == body.getString("taskId") }
            ?: return obj("error" to "That task is gone.")
        when (body.getString("action")) {
            "start_now" -> task.put("state", "running").put("startedAt", System.currentTimeMillis().toDouble())
            "answer" -> {
                task.remove("question")
                task.put("state", "running").put("step", "Booking the table")
            }
            "stop" -> task.put("state", "stopped").put("finishedAt", System.currentTimeMillis().toDouble())
        }
        return obj("success" to true)
    }
}
