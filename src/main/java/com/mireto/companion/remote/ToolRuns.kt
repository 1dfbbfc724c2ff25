/*
 * Splits a turn body into display pieces and writes the summary and progress text shown for them.
 * pieces walks the body once and buffers routine steps and reasoning until something ends the
 * buffer: a change of message, a loose item or the end of the body. isRoutine, which relies on
 * mcpTool and showsApp, decides which steps may be buffered. summary turns a run's steps into a
 * label by grouping them under kind. The MCP helpers share one `server/tool` key, so labels built
 * for runningMcpTools entries can be attached by withMcpProgress.
 */
package com.mireto.companion.remote

import org.json.JSONObject

/**
 * Groups a turn body for display. Contiguous routine calls collapse into one compact run while
 * their reasoning parts stay in their original order inside it. Card flows, card paths, calls that
 * produced an app payload and running MCP tool calls stay loose.
 */
object ToolRuns {
  /**
   * Key under which withMcpProgress stores the progress label on its copy of a step.
   */
  const val MCP_PROGRESS_FIELD = "companionMcpProgress"
  const val MCP_PROGRESS_ROUTE = "mcp/tools/progress"

  /**
   * Tool paths, as given by MacTurnMedia.toolPath, that isRoutine always keeps out of runs.
   */
  private val cardPaths = setOf(
    "delivery/render_live",
    "delivery/render_native",
    "delivery/present_files",
    "delivery/deliverable",
    "weather/current_weather",
    "connectors/connect",
    "browser-use/read_page",
    "mireto/interaction/request_user_input",
  )
  /**
   * Flow names that isRoutine always keeps out of runs, whatever the step's status.
   */
  private val cardFlows = setOf(
    "live_agent_call",
    "Deliverable",
    "spawn_agent",
    "wait_agent",
    "send_input",
    "close_agent",
  )

  /**
   * Item keeps its position in the body; Run keeps only the items, in body order.
   */
  sealed interface Piece {
    data class Item(val index: Int, val item: TurnBody.Item) : Piece
    data class Run(val items: List<TurnBody.Item>) : Piece
  }

  fun pieces(body: List<TurnBody.Item>): List<Piece> {
    val out = mutableListOf<Piece>()
    // Buffered routine steps and reasoning items, each paired with its body index.
    var pending = mutableListOf<Pair<Int, TurnBody.Item>>()
    // Index in pending of the last routine step, or -1 while none is buffered, in which case flush
    // emits every buffered item loose.
    var lastRoutine = -1
    // With true, the run stops at the last routine step and later reasoning goes loose. With
    // false, all of pending, trailing reasoning included, forms the run. For [Thinking 0, routine
    // Step 1, Thinking 2]: a card at index 3 gives Run[0,1,2] then Item 3, while the body ending
    // gives Run[0,1] then Item 2.
    fun flush(includeTrailingText: Boolean) {
      val end = if (lastRoutine < 0) emptyList<Pair<Int, TurnBody.Item>>()
                else if (includeTrailingText) pending.subList(0, lastRoutine + 1).toList()
                else pending.toList()
      if (end.isNotEmpty()) out += Piece.Run(end.map { it.second })
      pending.drop(end.size).forEach { out += Piece.Item(it.first, it.second) }
      pending = mutableListOf()
      lastRoutine = -1
    }

    body.forEachIndexed { index, item ->
      val last = pending.lastOrNull()
      // Runs never cross messages, so a message change closes the buffer before this item is
      // handled.
      if (last != null && last.second.message != item.message) {
        flush(includeTrailingText = true)
      }
      when {
        item.kind == TurnBody.Kind.Step && isRoutine(item.part) -> {
          pending += index to item
          lastRoutine = pending.lastIndex
        }
        // Reasoning is buffered but does not move lastRoutine, so it is only absorbed into a run
        // if a routine step comes before it.
        item.kind == TurnBody.Kind.Thinking -> pending += index to item
        else -> {
          flush(includeTrailingText = false)
          out += Piece.Item(index, item)
        }
      }
    }
    flush(includeTrailingText = true)
    return out
  }

  /**
   * Order matters: a card flow is loose even when its path would pass, and update_plan stays loose
   * unless its status is "failed".
   */
  fun isRoutine(part: JSONObject): Boolean {
    val flow = valueString(part.opt("flowName")).orEmpty()
    if (flow in cardFlows) return false
    if (flow == "update_plan" && valueString(part.opt("flowRunStatus")) != "failed") return false
    val path = MacTurnMedia.toolPath(part)
    return path !in cardPaths
      && !showsApp(part)
      && !(isRunning(part) && mcpTool(path) != null)
  }

  private fun isRunning(part: JSONObject): Boolean {
    val status = valueString(part.opt("flowRunStatus"))
    return status == "running" || status == "input-streaming"
  }

  /**
   * MCP tool paths are `mcp/tools/<server>/<tool>`. Any other shape, empty segments, or a tool
   * named `call` returns null.
   */
  fun mcpTool(path: String): Pair<String, String>? {
    // With the limit of 4, the tool segment keeps further slashes: "mcp/tools/fs/a/b" gives ("fs",
    // "a/b").
    val parts = path.split("/", limit = 4)
    if (parts.size != 4) return null
    val (head, root, server, tool) = parts
    if (head != "mcp" || root != "tools" || server.isEmpty() || tool.isEmpty()) return null
    if (tool == "call") return null
    return server to tool
  }

  /**
   * Running MCP tool steps of a message, keyed by `server/tool`, so repeated calls of the same
   * tool yield one entry.
   */
  fun runningMcpTools(message: RemoteMessage?): Map<String, Pair<String, String>> {
    val out = linkedMapOf<String, Pair<String, String>>()
    message?.parts.orEmpty().filterIsInstance<JSONObject>().forEach { part ->
      if (partType(part) != "flow_step") return@forEach
      // Only "running" counts here, unlike isRunning, which also accepts "input-streaming".
      if (valueString(part.opt("flowRunStatus")) != "running") return@forEach
      val tool = mcpTool(MacTurnMedia.toolPath(part)) ?: return@forEach
      // A later call of the same tool writes the same key, so the map keeps one entry in
      // first-seen order.
      out["${tool.first}/${tool.second}"] = tool
    }
    return out
  }

  /**
   * Render MCP's native progress (`{progress, total?, message?}`): a percentage appears only when
   * a positive finite total is given. Null when there is nothing to show.
   */
  fun mcpProgressLabel(answer: JSONObject?): String? {
    // running must be the Boolean true; a missing field or any other value gives null.
    if (answer == null || answer.opt("running") != true) return null
    val progress = answer.optJSONObject("progress") ?: return null
    val current = (progress.opt("progress") as? Number)?.toDouble() ?: return null
    if (!current.isFinite()) return null
    val parts = mutableListOf<String>()
    string(progress, "message")?.trim()?.takeIf { it.isNotEmpty() }?.let(parts::add)
    val total = (progress.opt("total") as? Number)?.toDouble()
    // For progress 3, total 8 and message " Indexing ", this gives "Indexing · 37%" because 37.5
    // is truncated. Progress above the total is capped at 100%.
    if (total != null && total.isFinite() && total > 0) {
      parts += "${(current / total * 100).coerceIn(0.0, 100.0).toInt()}%"
    }
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
  }

  /** Delay before the next poll: one second after a report, otherwise growing with asks up to three seconds. */
  fun mcpProgressWaitMs(asks: Int, reported: Boolean): Long =
    if (reported) 1_000L else 1_000L * asks.coerceIn(1, 3)

  /**
   * Returns a copy of a running MCP step carrying its label from [progress], or [part] itself
   * when there is none.
   */
  fun withMcpProgress(part: JSONObject, progress: Map<String, String>): JSONObject {
    if (progress.isEmpty() || valueString(part.opt("flowRunStatus")) != "running") return part
    val tool = mcpTool(MacTurnMedia.toolPath(part)) ?: return part
    val label = progress["${tool.first}/${tool.second}"] ?: return part
    // Building the label onto a parsed copy leaves the caller's part unchanged.
    return JSONObject(part.toString()).put(MCP_PROGRESS_FIELD, label)
  }

  fun isLive(item: TurnBody.Item): Boolean =
    item.kind == TurnBody.Kind.Step && isRunning(item.part)

  /**
   * Tool results can ship an app payload under `_meta`. A call that produced one stays a full
   * card rather than get flattened into a routine summary line.
   */
  private fun showsApp(part: JSONObject): Boolean {
    val raw = part.opt("output")
    // The output may be a JSON string or an object; a string that fails to parse counts as no
    // payload.
    val payload = (raw as? String)?.let { runCatching { JSONObject(it) }.getOrNull() }
      ?: raw as? JSONObject
    val meta = payload?.optJSONObject("_meta") ?: return false
    val app = meta.opt("mireto/app")
    // A key present with JSON null counts as no app.
    return app != null && app != JSONObject.NULL
  }

  private fun params(part: JSONObject): JSONObject? {
    val raw = part.opt("flowParams")
    return (raw as? String)?.let { runCatching { JSONObject(it) }.getOrNull() }
      ?: raw as? JSONObject
  }

  /**
   * Reads `params.path` or else `params.file_path` inside flowParams; a blank value gives null.
   */
  private fun file(part: JSONObject): String? = params(part)?.optJSONObject("params")
    ?.let { string(it, "path") ?: string(it, "file_path") }
    ?.trim()
    ?.takeIf { it.isNotEmpty() }

  enum class Kind { Read, Search, List, Edit, Write, Command, Web, Fetch, Knowledge, Browser, Screen, Skill, Image, Video, Other }

  fun kind(part: JSONObject): Kind {
    // The document_read flow counts as a read before the path is looked at.
    if (valueString(part.opt("flowName")) == "document_read") return Kind.Read
    val value = MacTurnMedia.toolPath(part).split("/")
    val ns = value[0]
    val sub = value.getOrElse(1) { "" }
    return when (ns) {
      "file_system" -> when {
        sub.startsWith("read") -> Kind.Read
        sub == "grep" || sub == "glob" || sub.startsWith("search") || sub.startsWith("find") -> Kind.Search
        sub.startsWith("list") -> Kind.List
        sub.startsWith("edit") || sub.startsWith("multi_edit") -> Kind.Edit
        sub.startsWith("write") -> Kind.Write
        else -> Kind.Other
      }
      "code_runner" -> Kind.Command
      "web_search" -> Kind.Web
      "web_fetch" -> Kind.Fetch
      "knowledge_base", "memory" ->
        if (sub == "memory" || sub == "search" || sub == "grep" || ns == "memory") Kind.Knowledge else Kind.Other
      "browser-use" -> Kind.Browser
      "computer-use" -> Kind.Screen
      "chat_with_ai" -> if (sub == "load_skill") Kind.Skill else Kind.Other
      "image_create" -> if (sub == "features") Kind.Image else Kind.Other
      "video_create" -> if (sub == "features") Kind.Video else Kind.Other
      else -> Kind.Other
    }
  }

  /**
   * Any count other than 1, zero included, takes the plural: "0 files".
   */
  private fun plural(count: Int, one: String, many: String) = "$count ${if (count == 1) one else many}"

  private fun phrase(kind: Kind, n: Int): String = when (kind) {
    Kind.Read -> "read ${plural(n, "file", "files")}"
    Kind.Search -> "searched for ${plural(n, "pattern", "patterns")}"
    Kind.List -> "listed ${plural(n, "folder", "folders")}"
    Kind.Edit -> "edited ${plural(n, "file", "files")}"
    Kind.Write -> "wrote ${plural(n, "file", "files")}"
    Kind.Command -> "ran ${plural(n, "command", "commands")}"
    Kind.Web -> if (n == 1) "searched the web" else "searched the web $n times"
    Kind.Fetch -> "fetched ${plural(n, "page", "pages")}"
    Kind.Knowledge -> if (n == 1) "searched your knowledge" else "searched your knowledge $n times"
    Kind.Browser -> "took ${plural(n, "browser action", "browser actions")}"
    Kind.Screen -> "took ${plural(n, "screen action", "screen actions")}"
    Kind.Skill -> "loaded ${plural(n, "skill", "skills")}"
    Kind.Image -> "created ${plural(n, "image", "images")}"
    Kind.Video -> "created ${plural(n, "video", "videos")}"
    Kind.Other -> "used ${plural(n, "tool", "tools")}"
  }

  private fun fileChange(verb: String, files: List<String?>): String? {
    // One edit or write without a known path makes the caller fall back to phrase, which counts
    // steps instead of files.
    if (files.any { it == null }) return null
    val paths = files.filterNotNull().distinct()
    val names = paths.map { it.split("/").lastOrNull { s -> s.isNotEmpty() } ?: it }
    // Names are used only for one or two distinct paths with distinct base names. ["src/a.kt",
    // "src/b.kt"] gives "edited a.kt and b.kt", while ["x/a.kt", "y/a.kt"] gives "edited 2 files".
    if (paths.size > 2 || names.toSet().size < names.size) return "$verb ${plural(paths.size, "file", "files")}"
    return "$verb ${names.joinToString(" and ")}"
  }

  data class Summary(val label: String, val steps: Int, val failed: Int)

  fun summary(items: List<TurnBody.Item>): Summary {
    var steps = 0
    var failed = 0
    /**
     * The linked map lists kinds in the order they first appear.
     */
    val counts = linkedMapOf<Kind, Int>()
    val files = mutableMapOf<Kind, MutableList<String?>>()
    items.forEach { item ->
      if (item.kind != TurnBody.Kind.Step) return@forEach
      steps += 1
      if (valueString(item.part.opt("flowRunStatus")) in setOf("failed", "error")) failed += 1
      val kind = kind(item.part)
      counts[kind] = (counts[kind] ?: 0) + 1
      if (kind == Kind.Edit || kind == Kind.Write) files.getOrPut(kind) { mutableListOf() } += file(item.part)
    }
    val text = counts.keys.joinToString(", ") { kind ->
      val verb = when (kind) {
        Kind.Edit -> "edited"
        Kind.Write -> "wrote"
        else -> null
      }
      verb?.let { fileChange(it, files[kind].orEmpty()) } ?: phrase(kind, counts[kind] ?: 0)
    }
    /**
     * Only the first character is capitalised. Read, read and then an edit of a.kt give "Read 2
     * files, edited a.kt".
     */
    return Summary(text.replaceFirstChar { it.uppercase() }, steps, failed)
  }
}
