/*
 * Runs one assistant reply for a chat as a loop of rounds. Each round picks a route (Cloud with
 * the account token, or the user's own provider key), builds the request body from the chat
 * history off the main thread, and streams tokens into the current reply message. It then runs any
 * tool calls that message holds and saves each result as a tool message. When tools were called, a
 * new streaming assistant message is appended and another round starts. Cancellation marks the
 * current message interrupted, other exceptions mark it failed, and cleanup runs in every case.
 */
package com.mireto.companion

import android.os.SystemClock
import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudToolOutput
import com.mireto.companion.data.CloudTools
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.data.PhonePrompt
import com.mireto.companion.data.Routes
import com.mireto.companion.data.ToolResult
import com.mireto.companion.data.WireRoute
import com.mireto.companion.data.newId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * epoch is compared with model.replyEpoch during cleanup, so a run that a newer reply has replaced
 * leaves the newer reply's shared state alone.
 */
internal class AppModelStartReply(
    private val replyId: String,
    private val model: AppModel,
    private val chatId: String,
    private val epoch: Int,
    private val chosen: ModelChoice,
) {
    suspend fun run() {
        // replyRef moves to a new message id on each tool round, so the catch blocks finish
        // whichever message is streaming at that moment.
        var replyRef = replyId
        // An interrupted reply shows no background notification.
        var cancelled = false
        try {
            var round = 0
            while (round < PhonePrompt.maxRounds) {
                // A failed token lookup becomes null, so own-key routes still work without
                // sign-in; cancellation is rethrown so the outer handler marks the reply
                // interrupted.
                val tokenValue = try {
                    model.account.token()
                } catch (cancel: kotlinx.coroutines.CancellationException) {
                    throw cancel
                } catch (ignored: Exception) {
                    null
                }
                val providerKey = model.keys.firstOrNull { it.id == chosen.source }
                val route: WireRoute = if (chosen.source == "cloud") {
                    Routes.cloud(
                        chosen.model,
                        tokenValue
                            ?: throw IllegalStateException("Sign in to your Mireto account to use Cloud models."),
                        model.deviceId,
                    )
                } else {
                    Routes.own(
                        providerKey
                            ?: throw IllegalStateException("This API key was removed. Choose another model."),
                        chosen.model,
                    )
                }
                val info = model.modelInfo(chosen)
                // Tool use counts as allowed when modelInfo returns null, but tools are offered
                // only when a token exists.
                val cloudToolsEnabled = (info?.toolUse ?: true) && tokenValue != null
                val tools =
                    if (cloudToolsEnabled) CloudTools.specs.filter { model.toolEnabled(it.name) } else emptyList()
                // A missing chat is raised as a cancellation, so it is finished as interrupted and
                // no notification is shown.
                val file = model.chatFile(chatId)
                    ?: throw kotlinx.coroutines.CancellationException("Chat was removed")
                // The message being streamed into is left out of the history sent to the model.
                val history = file.messages.filter { it.id != replyRef }
                val maxTokens = model.maxOutputTokens(chosen, info)
                val body = withContext(Dispatchers.IO) {
                    model.buildRequestBody(
                        chatId,
                        history,
                        info,
                        route,
                        chosen,
                        tools,
                        maxTokens,
                        providerKey,
                    )
                }
                // The time of the first token is captured once and passed along with every later
                // token of this round.
                var timeToFirst = 0L
                model.wire.stream(route, body) { value ->
                    if (timeToFirst == 0L) {
                        timeToFirst = SystemClock.elapsedRealtime()
                    }
                    model.appendAssistantToken(chatId, replyRef, value, timeToFirst)
                }
                // Tool calls are read back from the saved message after it is finished; a round
                // without tool calls ends the run.
                model.finishReply(chatId, replyRef, "complete")
                val assistant = model.chatFile(chatId)?.messages?.firstOrNull { message -> message.id == replyRef }
                val calls = assistant?.toolCalls.orEmpty()
                if (calls.isEmpty()) {
                    return
                }
                for (call in calls) {
                    model.setActivity(CloudTools.activity(call.name))
                    val startedAt = SystemClock.elapsedRealtime()
                    // A call runs only if its tool was offered this round; otherwise an error
                    // result goes back to the model instead of failing the reply.
                    val tool = if (tools.any { it.name == call.name } && tokenValue != null) {
                        model.cloudTools.run(call, CloudCredentials(tokenValue, model.deviceId), model.imageModel)
                    } else {
                        CloudToolOutput(
                            ToolResult(
                                call.id,
                                call.name,
                                "This tool isn't enabled for this chat.",
                                true,
                            ),
                        )
                    }
                    withContext(Dispatchers.IO) {
                        model.saveToolOutput(chatId, tool)
                    }
                    val result = tool.result
                    model.appendMessage(
                        chatId,
                        PhoneMessage(
                            role = "tool",
                            toolResult = result,
                        ),
                    )
                    // Tool names are mapped to analytics labels, for example read_link becomes
                    // web_fetch, and unlisted names become unknown.
                    val toolExtension = when (call.name) {
                        "read_link" -> "web_fetch"
                        "create_image" -> "image_create"
                        "web_search" -> "web_search"
                        else -> "unknown"
                    }
                    // The duration covers running the tool, saving its output and appending the
                    // tool message.
                    model.analytics.track(
                        "agent_tool_called",
                        mapOf(
                            "tool_name" to call.name,
                            "tool_extension" to toolExtension,
                            "success" to !result.isError,
                            "duration_ms" to (SystemClock.elapsedRealtime() - startedAt),
                        ),
                    )
                }
                model.setActivity(null)
                // Rounds count from zero, so if the eighth round ends in tool calls the reply
                // fails, even if maxRounds is higher.
                if (round == 7) {
                    throw IllegalStateException("The assistant used too many tool rounds. Send a follow-up to continue.")
                }
                // The next round streams into a fresh message placed after this round's tool
                // messages.
                replyRef = newId()
                model.appendMessage(
                    chatId,
                    PhoneMessage(
                        id = replyRef,
                        role = "assistant",
                        model = chosen,
                        status = "streaming",
                    ),
                )
                round++
            }
        } catch (cancel: kotlinx.coroutines.CancellationException) {
            // Recording cancellation makes the finally block skip the background notification.
            cancelled = true
            model.finishReply(chatId, replyRef, "interrupted")
        } catch (error: Exception) {
            model.finishReply(
                chatId,
                replyRef,
                "failed",
                error.message ?: "The reply couldn't finish. Try again.",
            )
        } finally {
            cleanUp(notify = !cancelled)
        }
    }

    private fun cleanUp(notify: Boolean) {
        // Only the run whose epoch still matches resets the shared activity, running flag and
        // reply fields.
        if (epoch == model.replyEpoch) {
            model.setActivity(null)
            model.setRunning(false)
            model.reply = null
            model.replyingChatId = null
        }
        // Sync is told the chat was saved whether the reply completed, failed or was interrupted.
        model.sync?.chatSaved(chatId)
        if (notify) model.notifyIfInBackground(chatId)
    }
}
