package com.mireto.companion.ui

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.data.ChatStamp
import com.mireto.companion.data.PhoneMessage
import com.mireto.companion.data.PhoneTurn
import com.mireto.companion.remote.PhoneTurnMedia
import com.mireto.companion.theme.LocalCrystal
import kotlinx.coroutines.delay

/**
 * The phone chat page: the open chat's turns, oldest first, each with its date line, the
 * prompt with its attachments, and the reply with its pictures and actions. While find is on,
 * the turns that match are marked and the chosen one is scrolled to.
 */
@Composable
fun Transcript(model: AppModel, modifier: Modifier) {
    val crystal = LocalCrystal.current
    // The theme counts as dark when the background's red channel is below half.
    val dark = crystal.background.red < 0.5f
    val file = model.active
    val messages = file?.messages.orEmpty().filter { !it.isHidden }
    val turns = remember(messages) { PhoneTurn.group(messages) }
    val chatId = file?.chat?.id
    val listState = rememberLazyListState()
    val media = rememberMediaUi()
    media.lookup = rememberLookup()
    // The viewer pages through every picture in this chat.
    val latestTurns = rememberUpdatedState(turns)
    media.gallery = { PhoneTurnMedia.viewerImages(latestTurns.value) }
    val running = model.running && model.replyingChatId == chatId
    val inCall = chatId != null && model.voice.isActive(chatId)
    val selecting = remember { mutableStateOf<String?>(null) }

    // Find: the matching turns are worked out a moment after typing stops, and the last one is
    // chosen first.
    LaunchedEffect(model.finding, model.findQuery, turns) {
        if (!model.finding) return@LaunchedEffect
        delay(150L)
        model.found = PhoneTurn.matching(model.findQuery, turns)
        model.foundIndex = maxOf(0, model.found.size - 1)
    }
    val focusMatch = if (model.finding) model.found.getOrNull(model.foundIndex) else null
    LaunchedEffect(focusMatch) {
        val at = turns.indexOfFirst { it.id == focusMatch }
        if (focusMatch != null && at >= 0) listState.animateScrollToItem(at)
    }
    // Follows the reply as it grows while the list sits at its end, and always to a new turn; not
    // while find holds a match in view. Read in composition, atEnd still describes the layout
    // before this change. The end item's index scrolls the list as far down as it goes.
    val atEnd = !listState.canScrollForward
    val seen = remember(chatId) { intArrayOf(0) }
    LaunchedEffect(chatId, turns.size, turns.lastOrNull()?.text?.length) {
        val added = turns.size != seen[0]
        seen[0] = turns.size
        if (turns.isNotEmpty() && !model.finding && (atEnd || added)) listState.animateScrollToItem(turns.size)
    }
    val mark = if (model.finding) FindMark(FindMark.words(model.findQuery)) else null

    CompositionLocalProvider(
        LocalMediaUi provides media,
        LocalAttachmentRevision provides model.attachmentRevision,
    ) {
        Box(modifier.fillMaxWidth()) {
            LazyColumn(
                Modifier.fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                itemsIndexed(turns, key = { _, turn -> turn.id }) { index, turn ->
                    val marked = mark?.takeIf { it.words.isNotEmpty() && turn.id in model.found }
                    CompositionLocalProvider(LocalFindMark provides marked) {
                        PhoneTurnRow(
                            model, turn, ChatStamp.date(index, turns), index == turns.lastIndex,
                            running, inCall, marked, dark,
                        ) { text -> selecting.value = text }
                    }
                }
                item("end") { Spacer(Modifier.height(1.dp)) }
            }
            LatestArrow(listState, hasRows = turns.isNotEmpty(), finding = model.finding)
        }
        MediaLayer(media)
    }
    LoadImagesAhead(listState, turns, media, model.attachmentRevision)
    selecting.value?.let { text ->
        // Sending hands the whole text on as a new message.
        SelectTextSheet(text, { model.draft = it; model.send() }) { selecting.value = null }
    }
}

/** One turn: its date line, the prompt and the reply. */
@Composable
private fun PhoneTurnRow(
    model: AppModel,
    turn: PhoneTurn,
    stamp: Long?,
    latest: Boolean,
    running: Boolean,
    inCall: Boolean,
    mark: FindMark?,
    dark: Boolean,
    selectText: (String) -> Unit,
) {
    val crystal = LocalCrystal.current
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        stamp?.let { ChatStampLine(it, true) }
        turn.user?.let { user -> PhonePrompt(model, user, latest, running, inCall, mark, dark) }
        // The reply's long-press and action items, for the whole turn.
        val items = phoneReplyMenu(turn, latest, running, inCall, selectText)
        CompositionLocalProvider(LocalReplyMenu provides items) {
            val results = turn.results
            for (reply in turn.assistants) {
                if (reply.text.isNotEmpty()) {
                    Markdown(reply.text, live = reply.status == "streaming")
                }
                for (call in reply.toolCalls) {
                    val result = results[call.id]
                    if (result != null) CreatedImages(PhoneTurnMedia.createdImages(result))
                    else if (call.name == "create_image" && reply.status == "streaming") ImageOnItsWay()
                }
                reply.error?.takeIf { reply.status == "failed" }?.let {
                    Text(L(it), color = crystal.red, fontSize = 15.sp)
                }
                if (reply.status == "interrupted") {
                    Text(L("Stopped"), color = crystal.secondary, fontSize = 13.sp)
                }
            }
        }
        if (latest && running) {
            RunningLabel(model.activity?.let { L(it) } ?: L("Thinking"))
        }
        val failed = turn.assistants.lastOrNull()?.status.let { it == "failed" || it == "interrupted" }
        if (items.isNotEmpty() || (latest && failed && !running && !inCall)) {
            PhoneActionsRow(items, retry = if (latest && !running && !inCall) model::retry else null)
        }
    }
}

/** The prompt: its pictures and files, then its text in a bubble; a long press copies or edits it. */
@Composable
private fun PhonePrompt(
    model: AppModel,
    message: PhoneMessage,
    latest: Boolean,
    running: Boolean,
    inCall: Boolean,
    mark: FindMark?,
    dark: Boolean,
) {
    val crystal = LocalCrystal.current
    val context = LocalContext.current
    if (message.attachments.isNotEmpty()) UserAttachments(message.attachments)
    if (message.text.isEmpty()) return
    val open = remember(message.id) { mutableStateOf(false) }
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        Box(contentAlignment = Alignment.TopStart) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = crystal.userBubble,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .combinedClickable(
                        onLongClickLabel = L("Message actions"),
                        onLongClick = { open.value = true },
                        onClick = {},
                    ),
            ) {
                AskTextContent(message.text, mark, dark)
            }
            IosMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                IosMenuItem(L("Copy"), { open.value = false; copyToClipboard(message.text, context) }, icon = IosGlyphs.squareOnSquare)
                // Only the latest prompt can be edited, and not while its reply runs or a call is on.
                IosMenuItem(
                    L("Edit"),
                    { open.value = false; model.beginEdit(message) },
                    icon = IosGlyphs.pencil,
                    enabled = latest && !running && !inCall,
                )
            }
        }
    }
}

/** The reply's actions as glyphs under it, with Try Again on the latest turn. */
@Composable
private fun PhoneActionsRow(items: List<ReplyMenuItem>, retry: (() -> Unit)?) {
    Row(
        Modifier.height(44.dp).offset(x = (-9).dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (item in items) {
            if (item.asks == null && item.enabled) ActionGlyph(item.icon, item.title, item.run)
        }
        retry?.let { ActionGlyph(IosGlyphs.arrowClockwise, L("Try again"), it) }
    }
}

/**
 * Find in chat, in the header's place: the search field, where the chosen match stands, the
 * previous and next buttons and Done.
 */
@Composable
fun FindBar(app: AppModel) {
    val c = LocalCrystal.current
    val focus = remember { FocusRequester() }
    // The field takes the keyboard as soon as find opens.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    val count = app.found.size
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(start = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IosSearchField(
            value = app.findQuery,
            onChange = { app.findQuery = it },
            placeholder = L("Find in Chat"),
            accessibility = L("Find in Chat"),
            modifier = Modifier.weight(1f),
            focusRequester = focus,
        )
        if (app.findQuery.isNotBlank()) {
            Text(
                if (count == 0) L("No results") else L("%@ of %@").fill("${app.foundIndex + 1}", "$count"),
                Modifier.padding(horizontal = 6.dp),
                color = c.secondary, fontSize = 13.sp, maxLines = 1,
            )
        }
        val previous = L("Previous match")
        PressButton({ app.foundIndex-- }, Modifier.size(40.dp).semantics { contentDescription = previous }, enabled = app.foundIndex > 0) {
            Icon(IosGlyphs.chevronUp, null, Modifier.size(17.dp), tint = c.text)
        }
        val next = L("Next match")
        PressButton({ app.foundIndex++ }, Modifier.size(40.dp).semantics { contentDescription = next }, enabled = app.foundIndex < count - 1) {
            Icon(IosGlyphs.chevronDownSmall, null, Modifier.size(17.dp), tint = c.text)
        }
        PressButton(app::endFind, Modifier.heightIn(min = 44.dp).padding(horizontal = 8.dp)) {
            Text(L("Done"), color = c.blue, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
