/*
 * Polls the session's service for one MCP tool's progress while the given scope stays active,
 * turning each reply into a label with ToolRuns and storing it in the session's mcpProgress map
 * under key. Besides cancellation, the loop ends on a null service, a null reply or a failed call.
 */
package com.mireto.companion.remote

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.json.JSONObject

internal class McpProgressPoller(
    private val tool: Pair<String, String>,
    private val session: RemoteSession,
    private val key: String,
) {
    suspend operator fun invoke(job: CoroutineScope) {
        var polls = 0
        var seen = false
        while (job.isActive) {
            // Best-effort: a missing service or a failed call just ends this poller.
            val progress = try {
                session.service?.call(
                    "mcp/tools/progress",
                    JSONObject()
                        .put("serverId", tool.first)
                        .put("toolName", tool.second)
                        .put("sessionId", session.sessionId),
                )
            } catch (e: Exception) {
                // Cancellation is rethrown so cancelling the scope still stops the coroutine
                // instead of counting as a failed call.
                if (e is CancellationException) throw e
                null
            } ?: break
            val label = ToolRuns.mcpProgressLabel(progress)
            // Once any label arrives, seen stays true and shapes every later wait.
            if (label != null) seen = true
            // Only this ask's poller may write its key.
            if (session.mcpProgressAsks[key] == job.coroutineContext[Job] && session.mcpProgress[key] != label)
                // A null label removes the key rather than storing null.
                session.mcpProgress = if (label != null) session.mcpProgress + (key to label) else session.mcpProgress - key
            polls++
            delay(ToolRuns.mcpProgressWaitMs(polls, seen))
        }
    }
}
