package com.mireto.companion.remote

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.data.PreparedAttachment
import com.mireto.companion.data.newId
import com.mireto.companion.protocol.CompanionGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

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
    return api.messages(id, limit = 100)?.messages.orEmpty()
  }

  fun isHub(): Boolean = hub.isHub

  val hubChecked: Boolean get() = hub.checked

  /** Whether a new turn may start. One rule for every affordance that would fire one. */
  val canSend: Boolean get() = connected && chat.acceptsTurns && !submitting && hubChecked

  /** Whether the composer may hand off a queued turn right now. */
  val canSendPendingNow: Boolean get() = canSend && !isHub() && !streaming && run != RemoteRun.RUNNING && !mutationBusy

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
  internal var transcript = LiveTranscript(lead = newId())
  private var heard: List<RemoteMessage> = emptyList()
  private val jobs = mutableSetOf<Job>()
  internal val mcpProgressAsks = HashMap<String, Job>()

  private var closed = false
  internal var generation = 0
  private var modelJob: Job? = null
  private var modelRevision = 0
  private var onScreen = false
  internal var ownTurn = false
  private var permissionJob: Job? = null
  private var permissionRevision = 0
  private var refreshJob: Job? = null
  private var restoreJob: Job? = null
  private var searchJob: Job? = null
  internal var service: MacService? = null
  internal var streamJob: Job? = null

}
