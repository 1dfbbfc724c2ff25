/*
 * Builds the transcript screen for one remote session and hands everything to TranscriptBody. Each
 * message is mapped to the turn it belongs to, and MacRowBuilder turns the session's turns, hub
 * snapshot and run state into the rows shown. Several effects drive scrolling: following new
 * output, jumping to find matches, centring search hits, scrolling to hub-focused tasks, and
 * holding the bottom when the viewport shrinks. The session and app model are read on every
 * composition, while local mutable states hold which dialog or viewer is open. The media UI, the
 * link handler and the step opener reach the body through composition locals.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler

import com.mireto.companion.AppModel
import com.mireto.companion.remote.HubDeliverable
import com.mireto.companion.remote.HubQuestion
import com.mireto.companion.remote.HubTask
import com.mireto.companion.remote.MacRowBuilder
import com.mireto.companion.remote.MacTurnMedia
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.remote.RemoteRun
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.remote.RemoteTurn
import com.mireto.companion.remote.TurnFileChanges
import com.mireto.companion.theme.LocalCrystal

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// Shows a remote session's transcript and wires up find, search, scrolling and hub focus.
@Composable
fun RemoteTranscript(session: RemoteSession, modifier: Modifier, openChat: (String) -> Unit = {},
                     fork: (RemoteTurn) -> Unit = {}, app: AppModel? = null) {
    val crystal = LocalCrystal.current
    val context = LocalContext.current
    // Treats the theme as dark when the background's red channel is below one half.
    val dark = crystal.background.red < 0.5f
    val openTask = remember { mutableStateOf<HubTask?>(null) }
    val openImage = remember { mutableStateOf<RemoteTurn?>(null) }
    val listState = rememberLazyListState()
    val messages = session.messages
    val hub = session.hub
    val snapshot = hub.snapshot(messages)
    val inMacCall = app != null && app.inMacCall(session.sessionId)
    val hubTask = remember { mutableStateOf<HubTask?>(null) }
    val openStep = remember { mutableStateOf<JSONObject?>(null) }
    val openMedia = remember { mutableStateOf<RemoteMedia?>(null) }
    val hubAnswer = remember { mutableStateOf<Pair<HubTask, HubQuestion>?>(null) }
    val focusManager = LocalFocusManager.current
    val media = rememberMediaUi()
    val lookup = rememberLookup()
    // A link to a Mac-hosted file opens in the media viewer; any other link goes to the system handler.
    val systemLinks = LocalUriHandler.current
    val links = remember(systemLinks, media) {
        object : UriHandler {
            override fun openUri(uri: String) {
                val path = RemoteMedia.macLink(uri)
                if (path != null) { focusManager.clearFocus(); media.openFile(path) } else systemLinks.openUri(uri)
            }
        }
    }
    val onDeliver = remember(focusManager, context, media) { { d: HubDeliverable -> openDeliverable(focusManager, media, context, d) } }
    val onTask = remember { { t: HubTask -> hubTask.value = t; Unit } }
    val onQuestion = remember { { t: HubTask, q: HubQuestion -> hubAnswer.value = t to q; Unit } }
    val handlers = HubHandlers(hub, openChat, onDeliver, onTask, onQuestion, openChat)
    // This is read when the follow effect starts, so it reflects where the list stood before the
    // new message was laid out.
    val atEnd = !listState.canScrollForward
    val turns = session.turns
    // The find effect resumes after a delay, and this state lets it search the current turns
    // rather than the turns captured when it launched.
    val latestTurnsState = rememberUpdatedState(turns)
    val latestTurns by latestTurnsState
    // Runs after every successful composition, so the media UI is rebound to the current session,
    // app and turns.
    SideEffect { bindMediaUi(media, session, app, lookup, latestTurnsState) }
    // A user message, or the very first one, opens the next turn; every message maps to its turn.
    val mapping = remember(messages, turns) {
        // For example, the messages [assistant, user, assistant, user] map to turns 0, 1, 1, 2.
        // When there are fewer turns than that, getOrNull yields null for the extra messages.
        var turn = -1
        messages.mapIndexed { index, message ->
            if (message.isUser || index == 0) turn++
            turns.getOrNull(turn)
        }
    }
    // Combining the id with the position keeps the slot keys distinct even if two messages share
    // an id.
    val turnSlots = remember(messages) { messages.mapIndexed { index, message -> "${message.id}:$index" } }
    // The cache is keyed by turn id and rebuilt whenever the turns change, so a stale plan is
    // never reused.
    val tagCache = remember(turns) { HashMap<String, MacTurnMedia>() }
    val imagesAhead = remember(mapping, messages, tagCache) {
        { at: Int ->
            val owner = mapping.getOrNull(at)
            if (owner == null) {
                emptyList()
            } else {
                val message = messages[at]
                val next = messages.getOrNull(at + 1)
                // True when this is the last message of its turn.
                val closes = !(next != null && !next.isUser)
                val plan = tagCache.getOrPut(owner.id) { MacTurnMedia.plan(owner) }
                MacTurnMedia.aheadImages(owner, message, closes, plan)
            }
        }
    }
    LoadImagesAhead(listState, turnSlots, messages, media, 0, imagesAhead)
    // List items placed before the first message.
    val lead = (if (session.hasOlder) 1 else 0) + (if (hub.origin != null) 1 else 0)
    val findingNow = app?.finding ?: false
    val foundQuery = remember { mutableStateOf("") }
    val findQuery = app?.findQuery
    LaunchedEffect(findingNow, findQuery) {
        val model = app ?: return@LaunchedEffect
        // Leaving find mode clears the highlighted query, so no match marks remain.
        if (!model.finding) {
            foundQuery.value = ""
            return@LaunchedEffect
        }
        // Debounces typing in the find bar.
        delay(150L)
        model.found = RemoteTurn.matching(model.findQuery, latestTurns)
        foundQuery.value = model.findQuery.trim()
        // Starts at the last match; 4 matches give index 3, and no matches give 0.
        model.foundIndex = maxOf(0, model.found.size - 1)
    }
    val findMatches = (if (findingNow) app?.found else null) ?: emptyList()
    val focusMatch = if (findingNow) findMatches.getOrNull(app?.foundIndex ?: 0) else null
    LaunchedEffect(focusMatch, findMatches) {
        // focusMatch is a turn id, so this scrolls to the first message of that turn.
        val idx = mapping.indexOfFirst { it != null && it.id == focusMatch }
        if (focusMatch != null && idx >= 0) listState.animateScrollToItem(idx + lead)
    }
    // Keying on the last message's text length retriggers the effect as a streamed reply grows,
    // not only when messages are added.
    LaunchedEffect(session.sessionId, messages.lastOrNull()?.plainText?.length, messages.size) {
        if (messages.isNotEmpty() && RemoteFollow.follows(atEnd, messages.last()) && !findingNow) {
            listState.animateScrollToItem(messages.lastIndex + lead)
        }
    }
    // Keeps the foot in view when the viewport shrinks while the list sits at the bottom.
    LaunchedEffect(listState) {
        var height = 0
        var atBottom = true
        snapshotFlow { listState.layoutInfo.viewportSize.height to listState.canScrollForward }.collect { (h, canScroll) ->
            if (h < height && atBottom) listState.scrollBy((height - h).toFloat())
            height = h
            atBottom = !canScroll
        }
    }
    val searchFocus = session.searchFocus
    val searchTurn = remember(session) { mutableStateOf<String?>(null) }
    val searchWords = remember(session) { mutableStateOf("") }
    // A new search focus ends find mode and clears the earlier highlight, so find and search never
    // mark the transcript together.
    LaunchedEffect(searchFocus) {
        if (searchFocus != null) {
            app?.endFind()
            searchTurn.value = null
            searchWords.value = ""
        }
    }
    // Keyed on messages and the load flags so the search hit is looked up again once the session
    // has loaded the turn it names.
    LaunchedEffect(searchFocus, messages, session.loaded, session.readFromMac) {
        val reach = searchFocus ?: return@LaunchedEffect
        val hit = session.seekSearchResult() ?: return@LaunchedEffect
        searchTurn.value = hit
        searchWords.value = reach.query
    }
    // Entering find mode drops any search focus and highlight, the mirror of the effect above.
    LaunchedEffect(findingNow) {
        if (!findingNow) return@LaunchedEffect
        session.searchFocus = null
        searchTurn.value = null
        searchWords.value = ""
    }
    LaunchedEffect(searchTurn.value) {
        val highlighter = searchTurn.value ?: return@LaunchedEffect
        val terms = FindMark.words(searchWords.value)
        // Lists the indices of every message belonging to the highlighted turn.
        val slots = mapping.indices.filter { mapping[it]?.id == highlighter }
        // Prefers the turn's first message that contains the searched words.
        val at = slots.firstOrNull { FindMark.searchRanges(messages[it].plainText, terms).isNotEmpty() }
            ?: slots.firstOrNull() ?: return@LaunchedEffect
        // Centring works in list items, so the lead rows are added to the message index.
        listState.centre(at + lead)
    }
    val reach = hub.focus
    val scroller = rememberCoroutineScope()
    LaunchedEffect(reach, snapshot, messages) {
        val open = reach ?: return@LaunchedEffect
        // Only non-turn rows whose key matches the requested task count; the pair's first element
        // is the message index used for scrolling.
        val idx = hubTaskRows(snapshot, messages).firstOrNull { it.second.rowKey == open.taskId && !it.second.isTurn }?.first
        if (idx == null) {
            // Gives up on a focus request whose row has not shown up within 30 seconds.
            delay(maxOf(0L, open.at + 30_000L - System.currentTimeMillis()))
            hub.focused(open.taskId, false)
            return@LaunchedEffect
        }
        // Reports success before scrolling, so the request is cleared even if the scroll animation
        // is cancelled. Clearing it restarts this effect, so the scroll runs in the screen's scope.
        hub.focused(open.taskId, true)
        scroller.launch { listState.animateScrollToItem(idx + lead) }
    }
    val rowBuilder = remember(session) { MacRowBuilder() }
    val optimistic = remember(session) { mutableStateOf(setOf<String>()) }
    val openTurn = remember { mutableStateOf<RemoteTurn?>(null) }
    val origin = hub.origin
    val streaming = session.streaming
    val canRetry = session.canRetry
    val mcp = session.mcpProgress
    val outgoing = session.pending
    // Steering messages still waiting that the transcript does not hold yet.
    val steering = remember(outgoing, messages) {
        val ids = messages.map { it.id }.toSet()
        session.pending.filter { it.steering && it.id !in ids }.map { it.message }
    }
    val running = streaming || session.run == RemoteRun.RUNNING
    val fileChanges = session.fileChanges
    val fileChangesShown = remember(fileChanges, turns, running) { TurnFileChanges.shown(session.fileChanges, turns, running) }
    val hasOlder = session.hasOlder
    // The key uses only whether an origin exists, so the rows are rebuilt when the origin appears
    // or disappears, not when it changes.
    val rows = remember(origin != null, turns, hasOlder, streaming, optimistic.value, canRetry, snapshot, mcp, steering,
        running, inMacCall, fileChangesShown) {
        rowBuilder.rows(turns, origin != null, session.hasOlder, streaming, optimistic.value, canRetry, snapshot, mcp,
            steering, running, inMacCall, fileChangesShown)
    }
    // Falls back to a generic label when no app model or Mac name is available.
    val macName = app?.macName ?: "Your Mac"
    CompositionLocalProvider(
        LocalMediaUi provides media,
        LocalUriHandler provides links,
        LocalOpenStep provides { step: JSONObject -> openStep.value = step },
    ) {
        TranscriptBody(modifier, media, listState, app, session, origin, handlers, rows, messages, mapping, findingNow,
            findMatches, focusMatch, searchTurn, searchWords, inMacCall, crystal, dark, context, optimistic, macName,
            fork, steering, snapshot, foundQuery, openTurn, openImage, openTask, openMedia, hubTask, openStep,
            hubAnswer, hub)
    }
}
