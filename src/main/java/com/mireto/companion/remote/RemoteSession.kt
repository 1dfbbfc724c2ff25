package com.mireto.companion.remote

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.data.Attachment
import com.mireto.companion.data.PreparedAttachment
import com.mireto.companion.data.newId
import com.mireto.companion.data.obj
import com.mireto.companion.protocol.CompanionGateway
import com.mireto.companion.protocol.CompanionResponse
import com.mireto.companion.protocol.MacConnectionLost
import com.mireto.companion.protocol.MacHttpException
import com.mireto.companion.protocol.MacRemoteFailure
import com.mireto.companion.protocol.MacResponseTooLarge
import com.mireto.companion.protocol.RelayFailure
import com.mireto.companion.voice.live.MacHeard
import com.mireto.companion.voice.live.MacSteps
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * State and actions for one open remote chat.
 */
class RemoteSession(
    chat: RemoteChat,
    private val scope: CoroutineScope,
    private val cache: RemoteChatCache? = null,
    private val confirmAnswer: suspend (Boolean) -> Boolean = { true },
    /** Analytics event sink; a no-op by default. */
    internal val track: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
  var chat by mutableStateOf(chat)
    private set

  val sessionId: String get() = chat.sessionId

  /** Reads up to 100 messages of a chat from the Mac; empty when not connected. */
  suspend fun chatMessages(id: String): List<RemoteMessage> {
    val api = service ?: return emptyList()
    // A null reply yields an empty list; one call never asks for more than 100.
    return api.messages(id, size = 100)?.messages.orEmpty()
  }

  val isHub: Boolean get() = hub.isHub

  val hubChecked: Boolean get() = hub.checked

  /** Whether a new turn may start. One rule for every affordance that would fire one. */
  val canSend: Boolean get() = connected && chat.acceptsTurns && !submitting && hubChecked

  /** Whether the composer may hand off a queued turn right now. */
  val canSendPendingNow: Boolean get() = canSend && !isHub && !streaming && run != RemoteRun.RUNNING && !mutationBusy

  val files: MacFiles? get() = service

  fun bind(gateway: CompanionGateway?) {
    // Bumped first, before any job is cancelled or state reset, so the counter already differs
    // from the value that work started under the old connection saw.
    generation++
    jobs.toList().forEach(Job::cancel)
    jobs.clear()
    streamJob = null
    refreshJob = null
    // The live overlay is committed and published before the streaming flags drop, so text heard
    // so far stays in the transcript.
    transcript.commitLive()
    publish()
    // Busy flags start clear on every bind; a stale submitting would keep canSend false on the new
    // connection.
    streaming = false; submitting = false; answering = false
    mutationBusy = false; loadingOlder = false; ownTurn = false
    uploading = false
    modelJob = null
    permissionJob = null; modelLoading = false
    // A null gateway leaves service null, so chatMessages returns empty and files is null.
    service = gateway?.let(::MacService)
    connected = gateway != null
    // The hub check starts over; canSend stays false until hubChecked is true again.
    hub.reconnected()
    // Progress pollers belong to the old connection.
    mcpProgressAsks.values.forEach(Job::cancel)
    mcpProgressAsks.clear()
    mcpProgress = emptyMap()
    // Re-evaluated after the pollers are cleared so following starts from an empty map.
    followMcpProgress()
    // Nothing is fetched while the chat is off screen or disconnected.
    if (onScreen && gateway != null) refresh()
  }

  var messages by mutableStateOf<List<RemoteMessage>>(emptyList())
    private set
  var pending by mutableStateOf<List<PendingMessage>>(emptyList())
    private set
  var question by mutableStateOf<AgentQuestion?>(null)
    private set
  var answered by mutableStateOf<AnsweredQuestion?>(null)
    private set

  var activeRunId by mutableStateOf<String?>(null)
    private set

  private var runState by mutableStateOf(chat.run)

  /** The chat's run state; a change re-evaluates MCP progress following. */
  var run: RemoteRun
    get() = runState
    internal set(value) {
      // Setting the same value is a no-op, so followMcpProgress runs once per real change.
      if (value != runState) {
        runState = value
        followMcpProgress()
      }
    }

  /** True when the connection is up and outbound calls can succeed. */
  var connected by mutableStateOf(false)
    private set
  var loaded by mutableStateOf(false)
    private set
  var loadingOlder by mutableStateOf(false)
    private set
  var hasOlder by mutableStateOf(false)
    private set

  var readFromMac by mutableStateOf(false)
    private set

  private var focused by mutableStateOf<SearchFocus?>(null)
  var searchFocus: SearchFocus?
    get() = focused
    set(value) {
      // Only a different focus cancels the running search; reassigning the same one keeps it.
      if (value != focused) { searchJob?.cancel(); searchJob = null }
      focused = value
    }

  private var streamingState by mutableStateOf(false)

  /** Whether a reply is streaming; a change re-evaluates MCP progress following. */
  var streaming: Boolean
    get() = streamingState
    internal set(value) {
      // Equal values skip followMcpProgress, as with run.
      if (value != streamingState) {
        streamingState = value
        followMcpProgress()
      }
    }

  var submitting by mutableStateOf(false)
    private set

  var mutationBusy by mutableStateOf(false)
    internal set

  var answering by mutableStateOf(false)
    private set
  var problem by mutableStateOf<String?>(null)

  // --- The composer's outgoing turn -------------------------------------------

  var draft by mutableStateOf("")

  var attachments by mutableStateOf<List<PreparedAttachment>>(emptyList())
    internal set

  var uploading by mutableStateOf(false)
    internal set

  var preparing by mutableIntStateOf(0)
  var editing by mutableStateOf<RemoteMessage?>(null)
    internal set

  var composerFocusWanted by mutableStateOf(false)

  var quote by mutableStateOf<String?>(null)

  // --- Model, following and permission state ----------------------------------

  var model by mutableStateOf<CurrentModel?>(null)
    private set
  var modelLoading by mutableStateOf(false)
    private set
  var following by mutableStateOf(false)
    private set
  var permission by mutableStateOf<PermissionMode?>(null)
    private set

  /** Latest MCP progress text per key. */
  var mcpProgress by mutableStateOf<Map<String, String>>(emptyMap())
    internal set

  var fileChanges by mutableStateOf<Map<String, TurnFileChanges>>(emptyMap())
    private set

  var notice by mutableStateOf<String?>(null)

  var draftProblem by mutableStateOf<String?>(null)

  // The hub keeps the session id from construction; later replacements of chat do not change it.
  val hub = MacHubModel(chat.sessionId, scope, RemoteSessionHub(this))

  /** The live transcript overlay. */
  internal var transcript = LiveTranscript(fallbackId = newId())
  private var heard: List<RemoteMessage> = emptyList()
  private val jobs = mutableSetOf<Job>()
  internal val mcpProgressAsks = HashMap<String, Job>()

  private var closed = false
  /** The version of the current connection; results from an older one are dropped. */
  internal var generation = 0
  /** Chat-scoped option loaders. The revisions discard a result after a local change superseded it. */
  private var modelJob: Job? = null
  private var modelRevision = 0
  /** Whether the chat is on screen; only then are live runs followed and MCP progress
   *  asked for. */
  private var onScreen = false
  /** Whether the running turn was started by this screen. */
  internal var ownTurn = false
  private var permissionJob: Job? = null
  private var permissionRevision = 0
  private var refreshJob: Job? = null
  private var restoreJob: Job? = null
  /** In-flight load of older pages resolving a search result, if any. */
  private var searchJob: Job? = null
  internal var service: MacService? = null
  internal var streamJob: Job? = null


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
        transcript = LiveTranscript(fallbackId = newId())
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
            RemoteSessionLaunch(action, service, generation, this@RemoteSession)()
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
                McpProgressPoller(call, this@RemoteSession, toolId)(this)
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
        scope.launch { RemoteSessionSaveCache(this@RemoteSession, cache, encoded).save() }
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

    internal suspend fun reload(service: MacService, version: Int, rereading: Set<String> = emptySet()) {
        if (streaming && transcript.live != null) return
        var fetched: List<RemoteMessage>? = null
        val anchor = hub.refreshAnchor(transcript.messages, rereading) ?: MessageSync.anchor(transcript.messages)
        if (anchor != null) {
            // Fetch only what was stored since the anchor, and merge it into the current transcript.
            val since = MessageSync.shift(anchor.storedAt!!, -1L)
            if (since != null) {
                val page = service.messages(sessionId, after = since, size = 100)
                // Stops here if a newer load has started, so an older result never overwrites the
                // transcript.
                current(version)
                fetched = MessageSync.merge(transcript.messages, anchor.id, page.messages, !page.hasOlder)
            }
        }
        if (fetched == null) {
            // No usable anchor or merge: load the latest page in full.
            val page = service.messages(sessionId)
            current(version)
            fetched = page.messages
            // hasOlder is only updated by a full load; a merge leaves it unchanged.
            hasOlder = page.hasOlder
        }
        // A stream may have started while the fetch was suspended, so check again before replacing
        // messages it is writing.
        if (streaming && transcript.live != null) return
        val list = fetched ?: emptyList()
        val known = transcript.messages.map { it.id }.toSet()
        val newUser = list.filter { it.isUser && it.id !in known }
        // While streaming, keep local echoes the Mac has not stored yet.
        val locals = if (streaming) {
            transcript.messages.filter { message ->
                message.id.startsWith("local-") && newUser.none { it.plainText == message.plainText }
            }
        } else {
            emptyList()
        }
        transcript.messages = MacHeard.showing(heard, list + locals + hub.unsent(list))
        loaded = true
        readFromMac = true
        publish()
        saveCache()
    }

    internal suspend fun refreshPending(service: MacService, version: Int) {
        val result = service.pending(sessionId)
        current(version)
        pending = result.messages
        activeRunId = result.activeRunId
    }

    internal suspend fun refreshQuestions(service: MacService, version: Int) {
        val shown = question
        val questions = service.questions(sessionId, onScreen, shown?.id)
        current(version)
        val next = questions.pending.firstOrNull { it.sessionId == sessionId }
        question = if (next?.id == shown?.id && next != null && shown != null) {
            // Same question again: keep thumbnails already known for options that arrive without one.
            next.copy(options = next.options.map { option ->
                if (option.thumbnail.isEmpty()) {
                    option.copy(thumbnail = shown.options.firstOrNull { it.id == option.id }?.thumbnail ?: "")
                } else {
                    option
                }
            })
        } else {
            next
        }
        if (shown != null && next?.id != shown.id) {
            // Only set once the shown question is gone; answers whose author is "companion" are
            // ignored.
            answered = questions.answered.firstOrNull { it.id == shown.id && it.by != "companion" }
        }
    }

    internal suspend fun refreshFileChanges(service: MacService, version: Int) {
        val changes = try {
            service.fileChanges(sessionId)
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine still stops; any other failure keeps the
            // current file changes.
            if (e is CancellationException) throw e
            return
        }
        // Assign only for the current load and only on a real change.
        if (version == generation && changes != fileChanges) {
            fileChanges = changes
        }
    }

    private suspend fun refreshFollow(service: MacService, version: Int) {
        val follows = try {
            service.follow(sessionId)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return
        }
        if (version == generation) {
            following = follows
        }
    }

  // ── Submission ──

  // Files can only be sent from a task's chat, not from the hub.
  fun send(text: String = draft, contextItems: List<Any> = emptyList()) {
    if (isHub && contextItems.isNotEmpty()) {
      problem = "Files can't be sent from this chat yet. Open a task's chat to add files."
      return
    }
    sendTurn(text, contextItems, true)
  }

  /** A first message in a brand-new chat. */
  fun sendFirst(text: String, contextItems: List<Any> = emptyList()) {
    if (connected) hub.assumeNew()
    sendTurn(text, contextItems, false)
  }

  fun addAttachment(prepared: PreparedAttachment) {
    attachments = attachments + prepared
  }

  fun removeAttachment(id: String) {
    attachments = attachments.filter { it.attachment.id != id }
  }

  fun ask(about: String) {
    quote = about
    composerFocusWanted = true
  }

  /**
   * Optimistic flip of follow notifications: the Mac's answer confirms it, and a failure snaps
   * the toggle back, naming why.
   */
  fun toggleFollow(): Boolean? {
    // Without a service the toggle stays as it is and null is returned.
    service ?: return null
    val target = !following
    following = target
    launch { service, g ->
      try {
        val confirmed = service.follow(sessionId, target)
        // A newer generation owns the state now, so this result is dropped.
        if (g != generation) return@launch
        following = confirmed
        // Tracked only when the Mac settled on the state that was asked for.
        if (confirmed == target) track("companion_remote_action", mapOf("action" to if (confirmed) "notify_on" else "notify_off"))
      } catch (e: Exception) {
        // Cancellation is rethrown so it is never shown as a problem or undoes the toggle.
        if (e is CancellationException) throw e
        if (g == generation) {
          following = !target
          problem = describe(e)
        }
      }
    }
    return target
  }

  // ── Live updates ──

  /** Refetches the session's questions. */
  fun questionsChanged() { launch { service, g -> refreshQuestions(service, g) } }

  /**
   * Refetches the pending messages; once one was consumed, the transcript is reloaded and the
   * stream reattached if the chat is on screen.
   */
  fun pendingChanged(consumed: Boolean) {
    launch { service, g ->
      refreshPending(service, g)
      if (!consumed) return@launch
      reload(service, g)
      // Skipped when a stream is already running, so no second one is attached.
      if (onScreen && streamJob == null) attach()
    }
  }

  // ── Older messages ──

  /** Cursor pagination: pull the page ending just before the oldest one we hold. */
  fun loadOlder(): Job? {
    if (!hasOlder || loadingOlder) return null
    // Only messages with a storedAt can anchor the cursor; with none, nothing older is requested.
    val cursor = transcript.messages.firstOrNull { it.storedAt != null }?.storedAt ?: return null
    val before = MessageSync.shift(cursor, 1) ?: return null
    loadingOlder = true
    // When launch starts nothing it returns null, so the flag is cleared again here; otherwise
    // every later load would be refused.
    return launch { service, g ->
      try {
        val page = service.messages(sessionId, before)
        current(g)
        val held = transcript.messages.map { it.id }.toSet()
        // The older page may overlap what is held; only unseen messages are prepended.
        transcript.messages = page.messages.filter { it.id !in held } + transcript.messages
        hasOlder = page.hasOlder
        publish()
        saveCache()
      } finally {
        // A stale generation leaves the flag alone, since it may now belong to a newer load.
        if (g == generation) loadingOlder = false
      }
    }.also { if (it == null) loadingOlder = false }
  }

  /** Whether [id] has a place in the transcript right now. */
  fun holds(id: String): Boolean =
    transcript.messages.any { RemoteTurn.shows(id, it) }

  /**
   * Page backward until [through] has a place in the transcript, the history runs out, or
   * [maxPages] pages were loaded. Reports whether it landed — search results jump on that.
   */
  suspend fun loadOlder(through: String, maxPages: Int = 25): Boolean {
    var pages = 0
    while (!holds(through)) {
      if (!hasOlder || pages >= maxPages || !coroutineContext.isActive) return false
      // Another page is already loading. Polling every 200 ms waits for it, because starting one
      // here would return null and end the search early.
      if (loadingOlder) {
        delay(200)
        continue
      }
      pages += 1
      // A null job means nothing was launched, so give up rather than spin.
      loadOlder()?.join() ?: return false
    }
    return true
  }

  // ── Search navigation ──

  /** The turn id handed back to the list to scroll to, once the transcript reaches it. */
  fun seekSearchResult(): String? {
    val focus = searchFocus ?: return null
    if (!loaded) return null
    RemoteTurn.holding(focus.messageId, turns)?.let {
      searchFocus = null
      return it
    }
    if (holds(focus.messageId)) {
      // Already in the transcript, just not as a turn: nothing to scroll to.
      searchFocus = null
    } else if (readFromMac && searchJob == null) {
      if (hasOlder) {
        searchJob = scope.launch {
          val reached = loadOlder(focus.messageId)
          // A cancelled search stops here without touching searchFocus.
          ensureActive()
          searchJob = null
          // A newer search may have replaced the focus meanwhile; only the one this job chased is
          // cleared.
          if (!reached && searchFocus == focus) searchFocus = null
        }
      } else {
        searchFocus = null
      }
    }
    return null
  }

    fun submit() {
        val target = editing
        val quote = quote
        val context = quote?.let { listOf(MacQuote.item(it)) }.orEmpty()
        // The quote is cleared only if it is still the one that was sent. A quote picked while the
        // send was in flight is kept.
        val cleared: () -> Unit = { if (this.quote == quote) this.quote = null }
        when {
            target != null -> {
                val text = Mention.restore(draft, target.plainText)
                edit(target, text, attachments, context, cleared)
            }
            attachments.isNotEmpty() -> send(draft, attachments, context, cleared)
            else -> {
                this.quote = null
                send(contextItems = if (isHub) emptyList() else context)
            }
        }
    }

    fun send(
        text: String,
        files: List<PreparedAttachment>,
        context: List<Any> = emptyList(),
        sent: () -> Unit = {},
    ) {
        if (isHub) {
            problem = "Files can't be sent from this chat yet. Open a task's chat to add files."
            return
        }
        if (service == null) {
            problem = "Your Mac isn't connected. Try again when it's online."
            return
        }
        // Because && binds tighter than ||, this returns when sending isn't allowed, an upload is
        // running, or text, files and context are all empty.
        if (!canSend || uploading || text.isBlank() && files.isEmpty() && context.isEmpty()) return
        uploading = true
        val started = launch { service, version ->
            try {
                RemoteSessionSend(this@RemoteSession, files, text, context, sent)(service, version)
            } catch (error: Exception) {
                // Cancellation is rethrown so the coroutine stops quietly instead of showing the
                // cancellation as a problem to the user.
                if (error is CancellationException) throw error
                current(version)
                problem = describe(error)
            } finally {
                // Only the generation that set the flag clears it. After a newer generation has
                // started, the flag belongs to that one and stays as it is.
                if (version == generation) uploading = false
            }
        }
        if (started == null) {
            // Nothing left the composer. Allow the user to retry immediately.
            uploading = false
        }
    }
    /**
     * Retry the latest turn: its replies are dropped from the transcript right away and
     * streamed again.
     */
    fun retry() {
        if (!canRetry) return
        // retryReplies returns null when there is nothing to retry. The replies it returns are
        // dropped from the end, so they are expected to be the last messages.
        val removed = retryReplies(transcript.messages) ?: return
        transcript.messages = transcript.messages.dropLast(removed.size)
        run = RemoteRun.RUNNING
        ownTurn = true
        publish()
        // streamJob and streaming are set before the coroutine body runs, so the UI shows
        // streaming as soon as the retry starts.
        launch(beforeStart = { streamJob = it; streaming = true }) { service, version ->
            try {
                RemoteSessionRetry(this@RemoteSession, removed)(service, version)
            } finally {
                if (version == generation) ownTurn = false
            }
        }
    }

    /**
     * Start editing a user message: its text loads into the composer with mentions made
     * readable again.
     */
    fun beginEdit(ask: RemoteMessage) {
        if (!canEdit(ask) || !canSend || isHub || !chat.acceptsTurns || streaming || run == RemoteRun.RUNNING) return
        editing = ask
        val plainText = ask.plainText
        // A message that only carries context shows a placeholder text, which is not loaded into the draft.
        val repairSafeContext = plainText != "Sent with attachments" || keptContext(ask).isEmpty()
        draft = if (repairSafeContext) Mention.readable(plainText) else ""
        composerFocusWanted = true
    }

    fun cancelEdit() {
        if (editing == null) return
        editing = null
        draft = ""
    }

    /** Send an edited version of [ask] in its place. */
    fun edit(
        ask: RemoteMessage,
        text: String,
        files: List<PreparedAttachment> = emptyList(),
        context: List<Any> = emptyList(),
        sent: () -> Unit = {},
    ) {
        if (service == null) {
            problem = "Your Mac isn't connected. Try again when it's online."
            return
        }
        if (!canSend || isHub || uploading ||
            text.isBlank() && files.isEmpty() && context.isEmpty() && keptContext(ask).isEmpty()
        ) return
        if (streaming || run == RemoteRun.RUNNING) { problem = "Stop the running reply before sending your edit."; return }
        uploading = true
        val started = launch { service, version ->
            try {
                EditMessage(files, this@RemoteSession, ask, text, context, sent)(service, version)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                current(version)
                problem = describe(error)
            } finally {
                if (version == generation) uploading = false
            }
        }
        // Nothing was started, so the composer is unlocked for an immediate retry.
        if (started == null) {
            uploading = false
        }
    }

    val turns: List<RemoteTurn>
        get() = RemoteTurn.build(messages, transcript.live?.id, streaming)

    /** Whether [turn] can be branched into a new chat right now. */
    fun canFork(turn: RemoteTurn): Boolean =
        connected && !streaming && run != RemoteRun.RUNNING && !mutationBusy && forkAnchor(turn) != null

    val canRetry: Boolean get() = canSend && !isHub && !streaming && run != RemoteRun.RUNNING && run != RemoteRun.WAITING && !mutationBusy && !uploading && retryReplies(transcript.messages) != null

    fun fork(turn: RemoteTurn, opened: (String) -> Unit) {
        if (!canFork(turn)) return
        val anchor = forkAnchor(turn) ?: return
        mutationBusy = true
        launch { service, version ->
            try {
                // The inner try reports only a failed fork. A failure in opened is not turned into
                // a fork error.
                val forked = try { service.forkChat(sessionId, anchor) } catch (error: Exception) {
                    if (error is CancellationException) throw error
                    current(version)
                    problem = "Couldn't fork this chat. " + describe(error)
                    reload(service, version)
                    return@launch
                }
                current(version)
                track("companion_remote_action", mapOf("action" to "fork"))
                opened(forked)
            } finally {
                if (version == generation) mutationBusy = false
            }
        }
    }

    /** Loads the chat's model and, when asked, its permission mode. */
    fun loadOptions(permissions: Boolean = true) {
        if (!chat.acceptsTurns) return
        // Snapshots of the revisions. A local change made while loading bumps the live value, and
        // the loaded result is then dropped.
        val modelRevision = modelRevision
        val permissionRevision = permissionRevision
        // Does not start a second model load while one is still running.
        if (modelJob?.isActive != true) {
            modelJob = launch { service, version ->
                try {
                    val loaded = try { service.chatModel(chat) } catch (error: Exception) {
                        if (error is CancellationException) throw error; null
                    }
                    // A loaded option without a model clears the model to null.
                    if (version == generation && modelRevision == this.modelRevision && loaded != null) model = loaded.takeIf { it.model != null }
                } finally {
                    if (version == generation) modelLoading = false
                }
            }.also { modelLoading = it != null && it.isActive }
        }
        if (permissions && permissionJob?.isActive != true)
            permissionJob = launch { service, version ->
                val loaded = try { service.permissionMode(chat) } catch (error: Exception) {
                    if (error is CancellationException) throw error; null
                }
                if (version == generation && permissionRevision == this.permissionRevision && loaded != null) permission = loaded
            }
    }

    /** Looks up mention suggestions for the composer. */
    suspend fun mentions(query: String, menu: Mention.Menu): List<MacService.MentionResult> {
        val requested = service ?: throw IOException("Your Mac isn't connected. Try again when it's online.")
        if (!connected || !chat.acceptsTurns) throw IOException("Your Mac isn't connected. Try again when it's online.")
        return requested.mentions(query, menu, chat.commandKey)
    }

    suspend fun models(providerKey: String): List<ModelOption> =
        (service ?: throw IOException("Your Mac isn't connected. Try again when it's online."))
            .chatModels(providerKey)

    /** Re-reads the chat's current model, or returns null when the Mac can't be asked. */
    suspend fun reloadModel(): CurrentModel? {
        // Unlike mentions and models, this returns null instead of throwing when the Mac is
        // unreachable or the chat takes no turns.
        val target = service?.takeIf { connected && chat.acceptsTurns } ?: return null
        return reloadModel(target, generation, modelRevision)
    }

    fun dismissNotice() {
        notice = null
    }

    /// Reads the chat's current model back from the Mac and adopts it only while this connection
    /// and model revision are still the newest. Null when the read fails or is stale.
    private suspend fun reloadModel(service: MacService, version: Int, revision: Int): CurrentModel? {
        val fresh = try {
            service.chatModel(chat)
        } catch (error: Exception) {
            // Cancellation is rethrown so cancelling modelJob really stops this read instead of
            // turning into a null result.
            if (error is CancellationException) throw error
            null
        }
        // A null model counts as a failed read. The version and revision checks drop a reply that
        // arrives after a reconnect or a newer pick, so an older read never overwrites newer
        // state.
        if (fresh?.model != null && version == generation && revision == modelRevision) {
            model = fresh
            return fresh
        }
        return null
    }

    /// Change the model for this conversation on the Mac. The choice is read back from the Mac
    /// afterwards, so it can differ from the list entry picked: the banner says what the Mac reports.
    /// `loaded` completes with the post-switch CurrentModel (or null when ignored/failed) so a
    /// caller can persist what actually took effect, not what was asked for.
    fun pickModel(provider: ModelProvider, option: ModelOption): Deferred<CurrentModel?> {
        val loaded = CompletableDeferred<CurrentModel?>()
        // Without a known model there is nothing to roll back to, so the pick is ignored and the
        // caller gets null at once.
        val snapshot = model ?: run {
            loaded.complete(null)
            return loaded
        }
        if (!connected) {
            loaded.complete(null)
            return loaded
        }
        // The newest explicit choice owns the chat's model state and wins over reads.
        modelJob?.cancel()
        // Pre-incremented before launching, so any older job still finishing sees a different
        // revision and neither adopts its read nor rolls back.
        val revision = ++modelRevision
        // Reasoning is cleared because its choices depend on the model, and the Mac's read-back
        // fills it in again.
        model = snapshot.copy(
            provider = provider,
            model = option,
            reasoning = null
        )
        modelJob = launch { service, version ->
            try {
                val result = service.setChatModel(chat, provider.commandKey, option.value)
                current(version)
                track("companion_remote_action", mapOf("action" to "model_selected"))
                result.notice(option.title)?.let { banner -> notice = banner }
                // The authoritative post-switch model, adopted under the same revision rules so
                // it can never land over a newer local choice.
                // The caller persists this fresh value, never the list entry it picked.
                loaded.complete(reloadModel(service, version, revision))
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (version == generation && revision == modelRevision) {
                    // Rollback restores the model from before this pick, but only while no newer
                    // pick or connection has replaced it.
                    model = snapshot
                    problem = describe(error)
                }
            }
        }
        // A CompletableDeferred keeps its first value, so this only fills in null when the job
        // ended early through cancellation or failure. The elvis covers the case where no job was
        // started at all.
        modelJob?.invokeOnCompletion { loaded.complete(null) }
            ?: loaded.complete(null)
        return loaded
    }

    /// Applying reasoning is optimistic with rollback like every other change here.
    fun pickReasoning(option: ReasoningOption) {
        val snapshot = model ?: return
        // A model without reasoning options has nothing to select, so the call does nothing.
        val reasoning = snapshot.reasoning ?: return
        if (!connected) return
        // Same rule as the models: the newest explicit choice owns the field and always wins.
        modelJob?.cancel()
        val revision = ++modelRevision
        // Only the selected value changes, and the offered options stay as they were.
        model = snapshot.copy(reasoning = reasoning.copy(value = option.value))
        modelJob = launch { service, version ->
            try {
                service.setChatReasoning(chat, option.value)
                current(version)
                track("companion_remote_action", mapOf("action" to "reasoning_selected"))
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (version == generation && revision == modelRevision) {
                    model = snapshot
                    problem = describe(error)
                }
            }
        }
    }

    /// Switching to full permissions asks first, unless the chat already runs with them.
    fun needsConfirmation(option: PermissionOption): Boolean =
        option.value == "full" && option.value != permission?.value

    fun pickPermission(option: PermissionOption) {
        val snapshot = permission ?: return
        // Picking the current mode is a no-op, which avoids a round trip and a misleading notice.
        if (!connected || option.value == snapshot.value) return
        permissionJob?.cancel()
        val revision = ++permissionRevision
        // Optimistic update. permissionRevision guards rollback the same way modelRevision does
        // for models.
        permission = snapshot.copy(option.value)
        permissionJob = launch { service, version ->
            try {
                service.setPermissionMode(chat, option.value)
                current(version)
                track("companion_remote_action", mapOf("action" to "permission_selected"))
                notice = "Permissions: ${option.title}"
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (version == generation && revision == permissionRevision) {
                    permission = snapshot
                    problem = describe(error)
                }
            }
        }
    }

    /// Sends a prompt without attached context, or says why it can't be sent right now.
    fun sendPrompt(text: String, macName: String) {
        if (!canSend) {
            // Connected but unable to send means the chat is busy or owned by the Mac. Otherwise
            // the Mac is offline.
            problem = if (connected) "Continue this chat on your Mac." else macName + " is offline."
            return
        }
        sendTurn(text, emptyList(), clearDraft = false, queueSend = false)
    }

    internal fun sendTurn(text: String, contextItems: List<Any>, clearDraft: Boolean, queueSend: Boolean = false) {
        val trimmed = text.trim()
        if (!canSend || (trimmed.isEmpty() && contextItems.isEmpty())) return
        // Stands in for empty text when only context items are sent.
        val sendText = trimmed.ifEmpty { "Sent with attachments" }

        // The hub only gets the text; context items are not forwarded.
        if (isHub) {
            track("companion_remote_message_sent", mapOf("agent_id" to chat.commandKey, "hub" to true, "queued" to false, "item_count" to 0))
            hub.submit(sendText)
            if (clearDraft) draft = ""
            return
        }

        // A send while a turn is running is queued behind it.
        val queued = run == RemoteRun.RUNNING || streaming
        val localId = "local-${newId()}"
        if (!queued) {
            val blocks = mutableListOf<JSONObject>()
            if (contextItems.isNotEmpty()) blocks.add(obj("type" to "context", "items" to JSONArray(contextItems)))
            blocks.add(obj("type" to "text", "text" to sendText))
            // Seconds as a fraction, so 1500 ms gives 1.5.
            transcript.messages = transcript.messages + RemoteMessage(localId, "user", blocks, obj("sentAt" to System.currentTimeMillis() / 1000.0))
            run = RemoteRun.RUNNING; ownTurn = true; publish()
        }
        submitting = true
        val previousDraft = draft
        launch({ sendTurnStart(queued, this, it) }) { service, generation ->
            var connection: CompanionResponse? = null; var accepted = false
            try {
                try {
                    val response = service.turn(chat, sendText, contextItems); connection = response
                    current(generation); checkStatus(response)
                    val stream = isEventStream(response)
                    if (!stream) {
                        // A plain reply carries a JSON status body instead of events.
                        MacService.requireSuccess(JSONObject(String(response.data(), Charsets.UTF_8).ifEmpty { "{}" }))
                        current(generation)
                    }
                    accepted = true
                    // Clears the draft only if it still equals the sent text, so anything typed
                    // while the request was in flight is kept.
                    if (clearDraft && draft == previousDraft) draft = ""
                    track("companion_remote_message_sent", mapOf("agent_id" to chat.commandKey, "hub" to false, "queued" to queued, "item_count" to contextItems.size))
                    if (queueSend) track("companion_remote_action", mapOf("action" to "queue_send"))
                    submitting = false
                    if (!stream) {
                        if (!queued) { run = RemoteRun.IDLE; ownTurn = false; transcript.messages = transcript.messages.filterNot { message -> message.id == localId }; publish() }
                    } else {
                        // Stops any earlier stream that is not this coroutine and waits for it to
                        // finish, so its cleanup runs before this coroutine claims streamJob
                        // below.
                        streamJob?.takeIf { running -> running != currentCoroutineContext()[Job] }?.cancelAndJoin()
                        // current(generation) runs again because the join above can suspend while
                        // the session moves on.
                        current(generation); streamJob = currentCoroutineContext()[Job]; streaming = true; ownTurn = true; read(response, generation)
                    }
                    refreshPending(service, generation)
                } catch (e: Exception) {
                    // Drop the optimistic user message when the turn was never accepted.
                    if (!accepted && !queued && generation == this.generation) { run = RemoteRun.IDLE; ownTurn = false; transcript.messages = transcript.messages.filterNot { message -> message.id == localId }; publish() }
                    throw e
                }
            } finally {
                // Runs on success as well as failure.
                connection?.cancel?.invoke()
                // Only the coroutine that still owns streamJob resets the streaming state, so a
                // stream that was replaced leaves the newer one running.
                if (generation == this.generation) { submitting = false; if (streamJob == currentCoroutineContext()[Job]) { streamJob = null; streaming = false; ownTurn = false; transcript.commitLive(); publish() } }
            }
            // Refreshes only if this generation is still current and no stream is live.
            if (generation == this.generation && !streaming) { reload(service, generation); refreshQuestions(service, generation); refreshFileChanges(service, generation) }
        }
    }

    private fun sendTurnStart(queued: Boolean, session: RemoteSession, job: Job) {
                    if (!queued) { session.streamJob = job; session.streaming = true }
    }

    private fun attach() {
        if (connected && streamJob == null) {
            ownTurn = false; streaming = true
                launch({ streamJob = it }) { service, version ->
                    var response: CompanionResponse? = null
                    try {
                        // The response is stored before the status check so the finally block can
                        // cancel it even when checkStatus or read throws.
                        val r = service.subscribe(sessionId); response = r
                        current(version)
                        checkStatus(r); read(r, version)
                    } finally {
                    response?.cancel?.invoke()
                    // Only the stream of the current generation clears the shared stream state.
                    if (version == generation && streamJob == coroutineContext[Job]) {
                        streamJob = null; streaming = false
                        transcript.commitLive(); publish()
                    }
                }
                // After the stream ends, state is reloaded only if no newer generation has
                // replaced this one.
                if (version == generation) {
                    reload(service, version)
                    refreshPending(service, version)
                    refreshQuestions(service, version)
                    refreshFileChanges(service, version)
                }
                }
            }
        }

    // True when any content-type header announces a server-sent event stream.
    internal fun isEventStream(response: CompanionResponse): Boolean =
        response.headers.any {
            it.key.equals("content-type", ignoreCase = true) &&
                it.value.contains("text/event-stream", ignoreCase = true)
        }

    // Throws a MacHttpException for any non-2xx status; an event stream is
    // cancelled instead of having its body read for the error detail.
    internal suspend fun checkStatus(response: CompanionResponse) {
        // Any status outside 200–299 fails, including 3xx.
        if (response.status !in 200 until 300) {
            if (isEventStream(response)) {
                response.cancel()
                throw MacHttpException(response.status, null)
            }
            throw MacHttpException(response.status, MacHttpException.detail(response.data().toString(Charsets.UTF_8)))
        }
    }

    // Feeds the response body through the SSE parser until the stream ends
    // or a "done" event arrives. An "inactive" final event puts a running
    // session back to idle once reading is over.
    internal suspend fun read(response: CompanionResponse, version: Int) {
        val parser = MacSseParser()
        var done = false
        var inactiveAtEnd = false
        fun applyEvent(event: MacSseEvent) {
            current(version)
            when (event.name) {
                "done" -> done = true
                "error" -> {
                    val parsed = runCatching { JSONObject(event.data) }.getOrNull()
                    // The error text falls back from "message" to "error" to the first 1000
                    // characters of the raw data when the JSON is malformed or lacks both keys.
                    throw IOException(parsed?.string("message") ?: parsed?.string("error") ?: event.data.take(1000))
                }
                "final" -> {
                    val final = runCatching { JSONObject(event.data) }.getOrNull()
                    if (final != null) {
                        // Sticky: once any final event reports inactive, later finals cannot clear
                        // it.
                        inactiveAtEnd = inactiveAtEnd || final.optBoolean("inactive")
                        transcript.applyFinal(final)
                    }
                }
                "message" -> {
                    val frame = runCatching { JSONObject(event.data) }.getOrNull()
                    if (frame != null) transcript.apply(frame)
                }
            }
            publish()
        }
        for (chunk in response.body) {
            for (event in parser.push(chunk)) {
                // Events parsed after "done" in the same chunk are dropped, not applied.
                if (!done) applyEvent(event)
            }
            if (done) break
        }
        // finish() flushes any event still buffered when the body ended without a "done" event.
        if (!done) for (event in parser.finish()) {
            if (!done) applyEvent(event)
        }
        transcript.commitLive(); publish()
        // Only a running session drops to idle; other states are left unchanged.
        if (inactiveAtEnd && run == RemoteRun.RUNNING) run = RemoteRun.IDLE
    }

    fun stop() {
        if (!connected || mutationBusy) return
        mutationBusy = true
            launch(action = { service, version ->
                try {
                    service.stop(sessionId); current(version); track("companion_remote_action", mapOf("action" to "stop"))
                    refreshPending(service, version)
                } finally {
                // The busy flag is released only by an action from the current generation.
                if (version == generation) mutationBusy = false
            }
        })
    }

    private fun queueAction(name: String, action: suspend (MacService, Int) -> Unit) {
        // Only one mutation runs at a time. Extra requests are dropped, not queued.
        if (!connected || mutationBusy) return
        mutationBusy = true
        launch { activeService, activeGeneration -> RemoteSessionQueueAction(action, this, name)(activeService, activeGeneration) }
    }

    fun deletePending(id: String) {
        if (pending.none { it.id == id }) return
        queueAction("queue_delete") { activeService, _ -> activeService.deletePending(sessionId, id) }
    }

    fun editPending(id: String, text: String) {
        if (pending.firstOrNull { it.id == id }?.text == text.trim()) return
        queueAction("queue_edit") { activeService, _ ->
            if (!activeService.editPending(sessionId, id, text.trim())) {
                throw IOException("This message has already been sent.")
            }
        }
    }

    fun movePending(id: String, direction: Int) {
        if (direction !in listOf(-1, 1)) return
        // Steering items are never reordered. A null result means no move is possible.
        val ids = QueuedCard.moved(pending.filter { !it.steering }.map { it.id }, id, direction) ?: return
        reorderPending(ids)
    }

    fun reorderPending(ids: List<String>) {
        if (!connected || mutationBusy) return
        if (ids == pending.map { it.id }) return
        // The new order is applied locally before the host confirms it.
        pending = QueuedCard.reordered(pending, ids)
        // The order is captured now, so later changes to pending cannot alter what is sent.
        val order = pending.map { it.id }
        queueAction("queue_reorder") { activeService, activeGeneration ->
            try {
                activeService.reorder(sessionId, order)
            } catch (error: Exception) {
                // Cancellation and stale generations skip the resync. Only a live failure
                // refreshes the optimistic order from the host.
                if (error is CancellationException || activeGeneration != generation) throw error
                // Resync the queue with the host before reporting the failure.
                runCatching {
                    refreshPending(activeService, activeGeneration)
                }
                throw error
            }
        }
    }

    fun steer(id: String) {
        queueAction("queue_steer") { activeService, activeGeneration ->
            refreshPending(activeService, activeGeneration)
            val runId = activeRunId ?: throw IOException("Nothing is running to steer.")
            if (!activeService.steer(sessionId, runId, id)) {
                throw IOException("The running turn changed. Try again.")
            }
        }
    }

    fun sendPendingNow(id: String) {
        val item = pending.firstOrNull { it.id == id } ?: return
        if (!canSendPendingNow || !item.canSendNow) return
        mutationBusy = true
        launch { activeService, activeGeneration ->
            try {
                // The item is deleted first so it cannot be sent twice. A failed delete means it
                // already left the queue.
                val deleted = activeService.deletePending(sessionId, id)
                current(activeGeneration)
                if (!deleted) {
                    refreshPending(activeService, activeGeneration)
                    problem = "This message is no longer queued."
                } else {
                    pending = pending.filterNot { it.id == id }
                    sendTurn(item.text, item.contextItems.filterNotNull(), clearDraft = false, queueSend = true)
                }
            } finally {
                if (activeGeneration == generation) mutationBusy = false
            }
        }
    }


    fun answer(accept: Boolean, text: String, values: List<String>) {
        val asked = question ?: return
        // A second answer is ignored while one is in flight, and nothing is sent while
        // disconnected.
        if (!connected || answering) return
        answering = true
        launch { service, version ->
            try {
                // Declining the confirmation ends here. The finally block still releases the flag.
                if (!confirmAnswer(accept)) return@launch
                current(version)
                val answer = service.answer(asked.id, accept, text.trim(), values)
                current(version)
                if (answer == MacService.Answer.ACCEPTED) {
                    // Clear it only if no other question has replaced it meanwhile.
                    if (question?.id == asked.id) question = null
                    answered = null
                    track("agent_question_answered", mapOf("kind" to asked.kind, "accepted" to accept, "via" to "chat"))
                }
                refreshQuestions(service, version)
                // The "already answered" problem is shown only if the refresh left no question
                // pending.
                if (answer == MacService.Answer.GONE && question == null && answered == null) {
                    problem = "This question was already answered or cancelled."
                }
            } finally {
                // Only work of the current conversation releases the flag.
                if (version == generation) answering = false
            }
        }
    }

    data class SearchFocus(val messageId: String, val query: String)

    // --- Names the chat screen calls ---

    /** The composer's stop button: stops the running reply. */
    fun stopReply() = stop()

    /** The editing banner's close button. */
    fun cancelEditing() = cancelEdit()

    /** Drops a composer attachment. */
    fun remove(attachment: Attachment) = removeAttachment(attachment.id)

    /** Fingerprint of the attachments the composer last sent; cleared when an edit is dropped. */
    var attachmentSignature = ""

    /** The newest `update_plan` checklist of the latest turn, if it published one. */
    val plan: PlanView?
        get() = turns.lastOrNull()?.replies.orEmpty().flatMap { it.parts }
            .lastOrNull { it is JSONObject && PlanView.isPlan(it) }
            ?.let { PlanView.parse((it as JSONObject).opt("flowParams")) }

    companion object {
    suspend fun save(
        service: MacService,
        files: List<PreparedAttachment>,
        sessionId: String,
        each: () -> Unit = {},
    ): List<Any> {
        // Every stored result is returned, even one without a url, so the list matches the input
        // order one to one.
        val saved = ArrayList<Any>()
        for (attachment in files) {
            val stored = service.persistAttachment(attachment, sessionId)
            val url = stored.opt("url").valueText()
            if (url != null) {
                val media = RemoteMedia(
                    url,
                    stored.opt("title").valueText(),
                    stored.opt("mimeType").valueText(),
                )
                // Image data is stored on the IO dispatcher. Other kinds are stored in the
                // caller's context.
                if (attachment.attachment.kind == "image") withContext(Dispatchers.IO) {
                    MacFileTransfers.store(attachment.data, media)
                } else MacFileTransfers.store(attachment.data, media)
            }
            saved.add(stored)
            // Called once per attachment after it is saved, so it can count progress.
            each()
        }
        return saved
    }
    fun describe(error: Throwable): String = when (error) {
        is MacConnectionLost, is RelayFailure -> "Lost the connection to your Mac. Try again when it's back online."
        is MacRemoteFailure -> error.detail?.takeIf { it.isNotEmpty() } ?: "Your Mac couldn't do that."
        is MacResponseTooLarge -> "That reply is too large to show on Android."
        is MacHttpException -> when (error.detail) {
            "not_in_companion_api" -> "Update Mireto on your Mac to do this from Android."
            "param_not_allowed" -> "Update Mireto on your Mac to do this from Android."
            "local_api_unreachable" -> "Mireto on your Mac isn't answering. Try again in a moment."
            "mention_not_allowed" -> "This message mentions something on your Mac that Android can't send."
            // Any other detail from the Mac is shown as it is.
            else -> error.detail?.takeIf { it.isNotEmpty() }
                ?: "Your Mac answered with an error (${error.status})."
        }
        is IOException -> error.message?.takeIf { it.isNotEmpty() }
            ?: "Something went wrong. Try again."
        else -> "Something went wrong. Try again."
    }
    /**
     * For example, [user A, reply B, reply C] gives [B, C]. A list ending in a user message gives
     * null.
     */
    fun retryReplies(messages: List<RemoteMessage>): List<RemoteMessage>? {
        val last = messages.indexOfLast { it.isUser }
        // The last ask must be a stored, non-caption message followed by replies.
        if (last < 0 || last == messages.lastIndex ||
            messages[last].id.startsWith("local-") || RemoteTurn.isCaption(messages[last])
        ) return null
        val replies = messages.drop(last + 1)
        return replies.takeIf {
            // Eligible only if every reply is a stored, non-caption message.
            it.all { reply -> reply.id.isNotEmpty() && !reply.id.startsWith("local-") && !RemoteTurn.isCaption(reply) }
        }
    }
    /**
     * Items that are not JSON objects are kept. Context parts that are not JSON objects add
     * nothing.
     */
    fun keptContext(ask: RemoteMessage): List<Any> = ask.parts
        // Context items of the ask, without the live screen screenshot.
        .filter { it.partType() == "context" }.flatMap {
            (it as? JSONObject)?.optJSONArray("items")?.values() ?: emptyList()
        }.filter { item ->
            (item as? JSONObject)?.string("commandKey") != "screenshot_context|live_screen_screenshot"
        }
    /**
     * These are the same rules retryReplies applies to the last ask.
     */
    fun canEdit(ask: RemoteMessage): Boolean =
        ask.isUser && ask.id.isNotEmpty() && !ask.id.startsWith("local-") && !RemoteTurn.isCaption(ask)
    /**
     * The id of the turn's ask, else of its first reply, to fork from. Null
     * while the turn is live, when it has no reply besides captions, or when
     * that id is empty or only local.
     */
    fun forkAnchor(turn: RemoteTurn): String? =
        if (turn.isLive || turn.replies.none { !RemoteTurn.isCaption(it) }) null
        else (turn.ask ?: turn.replies.firstOrNull())?.id?.takeIf { it.isNotEmpty() && !it.startsWith("local-") }
    }

}
