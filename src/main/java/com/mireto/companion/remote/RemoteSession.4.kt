package com.mireto.companion.remote

import com.mireto.companion.data.PreparedAttachment
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RemoteSession(
  val sessionId: String,
  deviceId: String,
  snapshot: CachedSnapshot?,
  cached: Boolean,
  scope: CoroutineScope,
  private val track: (String, Map<String, Any>) -> Unit,
  private val hub: MacHubModel,
) {
  private val scope: CoroutineScope = scope

  var transcript = LiveTranscript(deviceId, sessionId, snapshot, cached, viewing = false)

  /** Launched work compares its generation against this one to drop stale results. */
  internal var generation = 0

  internal var service: MacService? = null

  internal var streamJob: Job? = null

  /** In-flight load of older pages resolving a search result, if any. */
  private var searchJob: Job? = null

  /** True while this session's chat is on screen (starts the live stream). */
  private var onScreen = false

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
}
