package com.mireto.companion.voice.live

import com.mireto.companion.data.AttachmentPayload
import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError
import com.mireto.companion.data.CloudToolOutput
import com.mireto.companion.data.CloudTools
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.data.ToolCall
import com.mireto.companion.data.ToolResult
import com.mireto.companion.data.WireBodies
import com.mireto.companion.data.WireDelta
import com.mireto.companion.data.WireInput
import com.google.gson.JsonArray
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * One request from a voice call, and the conversation around it. Each request
 * is a task that streams into its own feed entry, like a text chat.
 *
 * Generation runs on the hub directly, on the route the turn context names.
 * Tools are the cloud's hosted ones. The request is a [WireInput], so thinking
 * models keep their replay state across their own tool calls.
 */
class VoiceTask private constructor(
    val id: String,
    val at: Double,
    val request: String,
    val isTyped: Boolean,
    private val requestMessage: PhoneMessage,
) {
    /** Whether this task was handed to the Mac. */
    var isOnMac = false
        private set

    constructor(id: String, at: Double, request: String) : this(
        id, at, request, isTyped = false,
        requestMessage = PhoneMessage(role = "user", text = request, isVoice = true),
    )

    /** A keyboard message joins the feed as itself; its reply fills in across turns. */
    constructor(typed: PhoneMessage, at: Double) : this(
        id = typed.id, at = at, request = typed.text, isTyped = true, requestMessage = typed,
    )

    companion object {
        const val NO_RESULT = "The task returned no usable result, so I can't confirm it finished. You can ask me to try again."

        /**
         * Folds a streamed delta into the reply. The replay block is folded
         * here, live, exactly as the delta arrived, so the message's text and
         * its replay state never disagree.
         */
        fun merged(reply: PhoneMessage, delta: WireDelta): PhoneMessage {
            val blocks = JsonArray()
            // Only an array replay is kept. Each delta's replay block is appended after the
            // existing blocks, in arrival order.
            reply.replay?.takeIf { it.isJsonArray }?.asJsonArray?.forEach(blocks::add)
            delta.replay?.let(blocks::add)
            return reply.copy(
                text = reply.text + delta.text,
                thinking = reply.thinking + delta.thinking,
                toolCalls = delta.toolCall?.let { call ->
                    reply.toolCalls.filterNot { it.id == call.id } + call
                } ?: reply.toolCalls,
                replay = blocks.takeIf { it.size() > 0 },
            )
        }
    }

    var activity: String? = null
        private set

    /** The turn currently streaming; only a typed task shows one. */
    private var draft: PhoneMessage? = null

    private val done = mutableListOf<PhoneMessage>()
    var isFinished = false
        private set

    /** The feed entry: a typed request as itself, then the finished turns and
     *  the one still streaming. */
    val messages: List<PhoneMessage>
        get() = (if (isTyped) listOf(requestMessage) else emptyList()) + done + listOfNotNull(draft)

    /**
     * The per-message stop button of a typed task. It finishes THIS task and
     * nothing else, keeping what streamed so far as interrupted.
     */
    fun interrupt() {
        // A voice task has no stop button, and a finished task is left as it is.
        if (!isTyped || isFinished) return
        // If nothing has streamed yet, an empty assistant message still marks the turn as
        // interrupted.
        val finished = (draft ?: PhoneMessage(role = "assistant"))
            .copy(status = "interrupted")
        draft = null
        done.add(finished)
        isFinished = true
        activity = null
    }

    /** Fires on every message and activity change. */
    var onChange: (() -> Unit)? = null

    /**
     * Run it. Returns what to say (or, for a typed turn, the reply text), and
     * always leaves the task finished.
     */
    suspend fun run(
        hub: VoiceTaskHub,
        choice: ModelChoice,
        /** The thread so far — a question refers back ("that one", "it"), so the
         *  task has to know what the conversation was about. */
        history: List<PhoneMessage>,
        /** What the call is sharing, if anything. */
        screen: ByteArray? = null,
        /** Which feed the frame was taken from. */
        source: LiveCallSharing = LiveCallSharing.screen,
    ): String {
        activity = "Working on it"
        onChange?.invoke()

        try {
            // This is a local copy, so the frame attachment or description goes only into the
            // model thread. The feed keeps showing the original request.
            var requestMessage = requestMessage
            // Payloads of the attachments this task added itself, by attachment id.
            val looked = mutableMapOf<String, AttachmentPayload>()

            // What's shared, read once, up front. A model that can see images
            // gets the frame as an attachment; any other is given a description
            // to reason from. A typed request doesn't take the frame.
            if (screen != null && !isTyped) {
                if (hub.sees(choice)) {
                    val ref = ScreenLook.attachment(id, screen.size, source)
                    requestMessage = requestMessage.copy(
                        text = ScreenLook.attached(requestMessage.text, source),
                        attachments = requestMessage.attachments + ref,
                    )
                    looked[ref.id] = ScreenLook.payload(screen)
                } else {
                    val seen = look(screen, source, hub, choice)
                    requestMessage = requestMessage.copy(text = seen)
                    // look() changed the activity to a looking message, so it is set back before
                    // generation.
                    activity = "Working on it"
                    onChange?.invoke()
                }
            }

            // There are at most 8 model rounds. Each tool-calling round adds its reply and the
            // tool results to done, and the next round replays them.
            for (round in 0 until 8) {
                coroutineContext.ensureActive()

                var context = hub.turnContext(choice)
                if (!isTyped) {
                    context = context.copy(
                        system = context.system + "\n\nThis request came from a voice chat. Do the task, then answer in one to three short plain sentences with the actual result and key facts, without Markdown, links or lists: the answer is read aloud. Images you create are shown in the chat.",
                    )
                }
                // The last round gets no tools, so it has to answer.
                if (round == 7) {
                    // If this last round still returns tool calls, the loop ends and the task
                    // fails with NO_RESULT.
                    context = context.copy(tools = emptyList())
                }

                // The thread is rebuilt each round from done, so earlier tool calls, their results
                // and their replay blocks go back to the model in order.
                val thread = history + requestMessage + done
                // On a map plus, the right side wins, so this task's own frame payload overrides
                // any hub payload with the same id.
                val payloads = hub.attachmentPayloads(thread, choice) + looked
                val input = WireInput(
                    context.model, context.system, thread, context.tools, payloads,
                    context.maxOutputTokens, context.streamUsage, context.reasoningContent,
                )
                var reply = PhoneMessage(
                    role = "assistant",
                    status = if (isTyped) "streaming" else "complete",
                    model = choice,
                )
                hub.stream(context.route, WireBodies.body(context.route.format, input)) { delta ->
                    reply = merged(reply, delta)
                    // After interrupt(), later deltas still build the reply, but they no longer
                    // replace the interrupted entry in the feed.
                    if (isTyped && !isFinished) {
                        draft = reply
                        onChange?.invoke()
                    }
                }
                // A stream that returns normally after the task was cancelled is not recorded as a
                // finished turn.
                coroutineContext.ensureActive()
                // An interrupted typed task keeps its interrupted entry; the streamed reply is dropped.
                if (isFinished) throw CancellationException("The voice chat stopped this task.")
                // A typed reply streamed as "streaming". Once stored, every reply is complete.
                reply = reply.copy(status = "complete")
                draft = null

                if (reply.toolCalls.isNotEmpty()) {
                    done.add(reply)
                    onChange?.invoke()
                    runTools(reply.toolCalls, hub, context.credentials)
                    continue
                }

                val text = reply.text.trim()
                if (text.isEmpty()) {
                    return failed(NO_RESULT, errorKind = null)
                }
                // Only a reply to a voice request is marked as voice.
                done.add(reply.copy(isVoice = !isTyped))
                onChange?.invoke()
                return if (isTyped) text else LiveHistory.spoken(text)
            }

            return failed(NO_RESULT, errorKind = null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: CloudError) {
            // The failure is what this task reports; running out of points is
            // also told to the hub.
            if (e.kind == "outOfPoints") hub.noteOutOfPoints()
            return failed(e.message ?: NO_RESULT, e.kind)
        } catch (e: Exception) {
            return failed(NO_RESULT, errorKind = null)
        } finally {
            // This runs after failed(), which checks !isFinished. Setting isFinished earlier would
            // stop a typed failure from ever reaching the feed.
            isFinished = true
            activity = null
            onChange?.invoke()
        }
    }

    /** Hands the request to the linked Mac and returns what to say about it. */
    suspend fun runOnMac(
        link: LiveMacLink,
        sessionId: String,
        liveSessionId: String,
        transcript: List<LiveCaptionRow>,
        screen: ByteArray? = null,
        source: LiveCallSharing = LiveCallSharing.screen,
        hub: VoiceTaskHub? = null,
        model: ModelChoice = ModelChoice(),
    ): String {
        // This is set before the try, so the task counts as handed to the Mac even if the hand-off
        // fails.
        isOnMac = true
        try {
            var request = request
            if (screen != null && hub != null) {
                request = look(screen, source, hub, model)
            }
            activity = "Working on ${link.macName}"
            onChange?.invoke()
            val result = link.run(
                sessionId = sessionId, liveSessionId = liveSessionId,
                delegationId = id, request = request, rows = transcript,
                phoneScreen = screen != null,
            )
            coroutineContext.ensureActive()
            // An empty or whitespace-only result from the Mac is spoken as NO_RESULT.
            return result.content.trim().ifEmpty { NO_RESULT }
        } catch (failure: LiveMacLink.Failure) {
            // A cancelled task rethrows here instead of returning a failure to speak.
            coroutineContext.ensureActive() // a stopped task must not speak
            return when (failure) {
                is LiveMacLink.Failure.ChatGone, LiveMacLink.Failure.NotAgentChat -> NO_RESULT
                else -> failure.spoken
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An unexpected error is spoken as a lost connection to the named Mac.
            coroutineContext.ensureActive()
            return LiveMacLink.Failure.Lost(link.macName).spoken
        } finally {
            isFinished = true
            activity = null
            onChange?.invoke()
        }
    }

    /**
     * Describe what's shared, so the model reasons from a description rather
     * than guessing. A null (described nothing) degrades to naming the thing,
     * so the task runs on rather than failing over a photo.
     */
    private suspend fun look(screen: ByteArray, source: LiveCallSharing, hub: VoiceTaskHub, model: ModelChoice): String {
        activity = if (source == LiveCallSharing.camera) "Looking through your camera" else "Looking at your screen"
        onChange?.invoke()
        val seen = ScreenLook.describe(screen, source, request, hub, model)
        return if (seen == null) ScreenLook.unseen(request, source) else ScreenLook.described(request, seen, source)
    }

    private fun failed(message: String, errorKind: String?): String {
        // Only a TYPED turn has a place in the feed to put the failure.
        if (isTyped && !isFinished) {
            val failed = (draft ?: PhoneMessage(role = "assistant"))
                .copy(
                    status = "failed",
                    error = if (errorKind == null && message == NO_RESULT) null else message,
                    errorKind = errorKind ?: "other",
                )
            draft = null
            done.add(failed)
        }
        return message
    }

    private suspend fun runTools(
        calls: List<ToolCall>,
        hub: VoiceTaskHub,
        credentials: CloudCredentials?,
    ) {
        for (call in calls) {
            // Stopping the task stops the TOOL, not just the conversation about it.
            coroutineContext.ensureActive()
            activity = CloudTools.activity(call.name)
            onChange?.invoke()

            // Fresh credentials if the hub can get them, else the turn's own;
            // with neither, the tool doesn't run.
            val current = runCatching { hub.cloudCredentials() }.getOrNull() ?: credentials
            val output = if (current != null) {
                hub.runTool(call, current)
            } else {
                CloudToolOutput(
                    ToolResult(
                        callId = call.id, name = call.name, isError = true,
                        content = "The user's Mireto account needs to sign in again, so the tool didn't run.",
                        errorKind = "signIn",
                    ),
                )
            }

            // Save the images before a stop can end this task.
            for ((id, data) in output.images) hub.saveImage(id, data)

            // interrupt() sets isFinished while a tool may still be running. This throw then
            // leaves run() through the CancellationException rethrow, so no tool result lands
            // after the interrupted message.
            if (isFinished) throw CancellationException("The voice chat stopped this task.")

            done.add(
                PhoneMessage(
                    role = "tool",
                    toolResult = output.result,
                ),
            )
            // An out-of-points tool error is still added as a result, so the model can answer with
            // it. It is also reported to the hub.
            if (output.result.errorKind == "outOfPoints") hub.noteOutOfPoints()

            activity = "Working on it"
            onChange?.invoke()
        }
    }
}
