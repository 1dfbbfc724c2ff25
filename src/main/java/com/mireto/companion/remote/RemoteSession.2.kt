package com.mireto.companion.remote

import com.mireto.companion.data.newId
import com.mireto.companion.voice.live.MacHeard
import com.mireto.companion.voice.live.MacSteps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This file is one part of the RemoteSession class. It holds the code that opens and
// closes the session on screen, refreshes it, and keeps the MCP progress asks in step.
// Members used here and declared in other parts:
//   private var chat: RemoteChat
//   val sessionId: String
//   var messages: List<RemoteMessage>
//   private var pending: List<PendingMessage>
//   private var question: AgentQuestion?
//   private var answered: AnsweredQuestion?
//   var run: RemoteRun
//   val connected: Boolean
//   var loaded: Boolean
//   var hasOlder: Boolean
//   var searchFocus: SearchFocus?
//   var streaming: Boolean
//   var draft: String?
//   var attachments: List<PreparedAttachment>
//   var editing: RemoteMessage?
//   var quote: String?
//   private var model: CurrentModel?
//   private var permission: PermissionMode?
//   var mcpProgress: Map<String, String>
//   private var fileChanges: Map<String, TurnFileChanges>
//   fun bind(gateway: CompanionGateway?)
//   suspend fun reload(service: MacService, version: Int, set: Set<String>? = null)
//   suspend fun refreshPending(service: MacService, version: Int)
//   suspend fun refreshQuestions(service: MacService, version: Int)
//   suspend fun refreshFileChanges(service: MacService, version: Int)
//   private suspend fun refreshFollow(service: MacService, version: Int)
//   fun loadOptions(z: Boolean = false)
//   private fun attach()
class RemoteSession(
    private val scope: CoroutineScope,
    private val cache: RemoteChatCache?,
    val hub: MacHubModel,
) {
    internal var service: MacService? = null
    internal var generation: Int = 0
    /** Whether the chat is on screen; only then are live runs followed and MCP progress
     *  asked for. */
    private var onScreen: Boolean = false
    /** Whether the running turn was started by this screen. */
    internal var ownTurn: Boolean = false
    private var refreshJob: Job? = null
    private var restoreJob: Job? = null
    internal var streamJob: Job? = null

    private var closed: Boolean = false

    internal lateinit var transcript: LiveTranscript
    private var heard: List<RemoteMessage> = emptyList()

    private val jobs: MutableSet<Job> = LinkedHashSet()
    internal val mcpProgressAsks: HashMap<String, Job> = HashMap()

    /** Bring the chat back on screen: restore it from the cache if it isn't loaded yet,
     *  then read it again from the Mac. */
    fun appear() {
        if (closed) return
        onScreen = true
        hub.appear()
        followMcpProgress()
        val cache = cache
        if (cache != null && !loaded) {
            val restoreJob = restoreJob
            // A restore already under way is not started twice; it refreshes by itself when it
            // ends.
            if (restoreJob != null && restoreJob.isActive) return
            this.restoreJob = scope.launch {
                val saved = cache.transcript(sessionId)
                // A reload from the Mac or a live turn may have filled the transcript while the
                // cache was read. The cached copy must not overwrite it.
                if (!closed && !loaded && transcript.messages.isEmpty() && transcript.live == null &&
                    saved != null
                ) {
                    transcript.messages = saved.messages
                    hasOlder = saved.hasOlder
                    loaded = true
                    publish()
                }
                if (!closed && onScreen && connected) {
                    refresh()
                }
            }
            // The restore job does the refresh, so the direct refresh below is skipped.
            return
        }
        if (connected) {
            refresh()
        }
    }

    /** Take the chat off screen. Unless this screen owns the running turn, the stream
     *  following it is cancelled and the live message committed. */
    fun disappear() {
        onScreen = false
        hub.disappear()
        // A turn started here keeps streaming off screen so its reply is not cut short.
        if (!ownTurn) {
            streamJob?.cancel()
            streamJob = null
            streaming = false
            transcript.commitLive()
            publish()
        }
        // Runs after `onScreen` is cleared, so all MCP progress asks stop.
        followMcpProgress()
    }

    fun close() {
        closed = true
        hub.close()
        restoreJob?.cancel()
        searchFocus = null
        onScreen = false
        bind(null)
        draft = ""
        quote = null
        attachments = listOf()
        editing = null
        model = null
        permission = null
        messages = listOf()
        pending = listOf()
        fileChanges = emptyMap()
        question = null
        answered = null
        // A fresh, empty transcript under a new id replaces the old one.
        transcript = LiveTranscript(id = newId())
    }

    /** Take on the newest copy of this chat's listing summary; it must be for the same
     *  session. */
    fun updateChat(value: RemoteChat) {
        // A summary for another session is a caller error and throws.
        check(value.sessionId == sessionId)
        chat = value
        status(value.run)
    }

    /** Record a new run state. Leaving [RemoteRun.RUNNING] clears the answered
     *  question. */
    fun status(value: RemoteRun) {
        val wasRunning = this.run == RemoteRun.RUNNING
        this.run = value
        if (wasRunning && value != RemoteRun.RUNNING) {
            answered = null
        }
        // A running turn that nothing on this screen follows yet is attached to.
        if (value == RemoteRun.RUNNING && onScreen && streamJob == null) {
            attach()
        }
        // `&&` binds tighter than `||`: this means either the run just ended, or it is waiting.
        if (wasRunning && value != RemoteRun.RUNNING || value == RemoteRun.WAITING) {
            // The run ended or waits for an answer: read the chat again.
            refresh()
        }
    }

    /** Launch [action] with the current connection and its generation; returns null when
     *  there is no connection. */
    private fun launch(
        beforeStart: (Job) -> Unit = {},
        action: suspend (service: MacService, generation: Int) -> Unit,
    ): Job? {
        val service = service ?: return null
        // The generation is captured at launch, so `current` can later tell whether this work
        // still belongs to the live connection.
        val generation = generation
        // Started lazily so the job is in `jobs`, with its removal hooked, and handed to
        // `beforeStart` before it can run. An eager start could finish before `add`, leaving a
        // finished job in the set for good.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            action(service, generation)
        }
        jobs.add(job)
        job.invokeOnCompletion { jobs.remove(job) }
        beforeStart(job)
        job.start()
        return job
    }

    /** Cancels work that started on an older connection. */
    internal fun current(version: Int) {
        // Throwing a cancellation ends the coroutine as cancelled rather than failed, so the
        // remaining steps are skipped without an error being reported.
        if (version != generation) throw CancellationException("Connection changed")
    }

    /** Show the transcript's visible messages and keep MCP progress in step. */
    internal fun publish() {
        messages = transcript.visible
        followMcpProgress()
    }

    /** Keep MCP long-call progress only while the visible transcript still contains
     *  that exact running call. */
    private fun followMcpProgress() {
        // Only a streaming or running chat can have running MCP calls; otherwise there is no
        // source message.
        val source = if (streaming || run == RemoteRun.RUNNING) {
            transcript.live ?: transcript.messages.lastOrNull()
        } else {
            null
        }
        val active = if (onScreen) {
            ToolRuns.runningMcpTools(source)
        } else {
            emptyMap()
        }

        // Calls no longer running: stop asking and drop their progress.
        for (toolId in mcpProgressAsks.keys - active.keys) {
            mcpProgressAsks.remove(toolId)?.cancel()
            if (toolId in mcpProgress) mcpProgress = mcpProgress - toolId
        }

        for ((toolId, call) in active) {
            if (toolId in mcpProgressAsks) continue // already asking for this call
            // Lazy for the same reason: the asker is stored in the map before it can run. A
            // finished asker stays in the map, so each running call is asked about at most once.
            val asker = scope.launch(start = CoroutineStart.LAZY) {
                val progress = service?.mcpProgress(call) ?: return@launch
                mcpProgress = mcpProgress + (toolId to progress)
            }
            mcpProgressAsks[toolId] = asker
            asker.start()
        }
    }

    /** Show the messages heard on the Mac in the transcript, unless they are the same as
     *  last time. */
    fun showHeard(messages: List<RemoteMessage>) {
        if (MacHeard.same(messages, heard)) return
        heard = messages
        val shown = MacHeard.showing(heard, transcript.messages)
        // Publishing only on a real change avoids needless redraws and MCP follow work.
        if (shown != transcript.messages) {
            transcript.messages = shown
            publish()
        }
    }

    /** Read the chat's messages again. */
    fun reloadMessages() {
        launch(action = { service, generation ->
            reload(service, generation)
        })
    }

    /** The running step of the live or last message while a run is going. */
    val agentStep: String?
        get() {
            if (run != RemoteRun.RUNNING && !streaming) return null
            val tail = transcript.live ?: transcript.messages.lastOrNull() ?: return null
            return MacSteps.runningStep(tail)
        }

    private fun saveCache() {
        val cache = cache ?: return
        // Only stored messages are cached. The transcript is encoded here, before the
        // write is launched, so later changes can't alter what is written.
        val settled = transcript.messages.filter { it.storedAt != null }
        val encoded = RemoteChatCache.encodeTranscript(settled, hasOlder)
        scope.launch { cache.save(sessionId, encoded) }
    }

    /** Read the chat again from the Mac: messages, hub, pending messages, questions,
     *  follow state and file changes. A refresh still running is cancelled first. */
    fun refresh() {
        refreshJob?.cancel()
        refreshJob = launch(action = { service, generation ->
            reload(service, generation)
            hub.refreshNow()
            current(generation)
            refreshPending(service, generation)
            refreshQuestions(service, generation)
            current(generation)
            // A running turn that nothing on this screen follows yet is attached to.
            if (onScreen && run == RemoteRun.RUNNING && streamJob == null) attach()
            refreshFollow(service, generation)
            refreshFileChanges(service, generation)
        })
        // Runs on every call, even when there is no connection and no refresh job was launched.
        loadOptions()
    }

}
