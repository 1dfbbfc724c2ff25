/*
 * Turns content sent by the Mac into Compose UI. MacCardRow hands each card to its Delivery,
 * Widget or Weather row, and MacReplyPart passes a reply menu and quote action to its children
 * through composition locals. Both get their long-press menu from macReplyMenu. That function asks
 * MacReplyMenu which items apply to a turn, then maps each one to a ReplyMenuItem that copies,
 * asks, selects, reads aloud, shares or forks. The entries are remembered, so their actions read
 * the latest turn, fork callback, selectText callback and Mac name through updated states instead
 * of the values captured when the entries were built.
 */
package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.MarkdownText
import com.mireto.companion.remote.MacCard
import com.mireto.companion.remote.MacReplyMenu
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.remote.RemoteRun
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.remote.RemoteTurn
import com.mireto.companion.voice.SpeechReader

/**
 * Renders a card sent by the Mac (Delivery / Widget / Weather) as a full-width
 * row. Image taps go to [LocalMediaUi], prompts from the card are sent to the
 * Mac, and the row's reply menu is the Mac's one from [macReplyMenu].
 */
@Composable
fun MacCardRow(
    card: MacCard,
    rowId: String,
    session: RemoteSession,
    turn: RemoteTurn?,
    macName: String,
    fork: (RemoteTurn) -> Unit,
    selectText: (String) -> Unit,
) {
    // This is null when no LocalMediaUi is provided above this row, and then image taps do nothing
    // because of the safe call in onTap.
    val media = LocalMediaUi.current
    // Remembering on session and macName keeps one lambda instance across recompositions, so rows
    // are not handed a new prompt callback each time.
    val ask: (String) -> Unit = remember(session, macName) {
        { prompt: String -> session.sendPrompt(prompt, macName) }
    }
    val modifier = Modifier.fillMaxWidth()
    // Delivery and Weather rows both get this menu. Widget rows get only the prompt sender and
    // rowId.
    val replyMenu = macReplyMenu(session, turn, macName, fork, selectText)
    val replyMenuContext: @Composable ColumnScope.(close: () -> Unit) -> Unit = { close ->
        ReplyMenuItems(replyMenu, close)
    }
    when (card) {
        is MacCard.Delivery -> DeliveryRow(
            card.card,
            modifier = modifier,
            image = { images, index, cellModifier ->
                val prepared = remember(images) { images.map { RemoteMedia(it) } }
                val media_ = prepared[index]
                val onTap: () -> Unit = remember(media, prepared, index) {
                    { media?.openImages(prepared, index) }
                }
                RemoteTile(media_, cellModifier, 10.dp, onClick = onTap)
            },
            onPrompt = ask,
            menuItems = replyMenuContext,
        )

        is MacCard.Widget -> WidgetRow(
            card.widget,
            modifier = modifier,
            rowId = rowId,
            onSendPrompt = ask,
        )

        is MacCard.Weather -> WeatherRow(
            card.report,
            modifier = modifier,
            menuItems = replyMenuContext,
        )
    }
}

/**
 * Provides the Mac's reply menu and the session's ask action as the quote
 * handler to [content].
 */
@Composable
fun MacReplyPart(
    session: RemoteSession,
    turn: RemoteTurn?,
    macName: String,
    fork: (RemoteTurn) -> Unit,
    selectText: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    // This is the same menu macReplyMenu gives card rows, offered here through LocalReplyMenu.
    // LocalQuote gets session::ask, remembered once per session.
    val replyMenu = macReplyMenu(session, turn, macName, fork, selectText)
    CompositionLocalProvider(
        LocalReplyMenu provides replyMenu,
        LocalQuote provides remember(session) { session::ask },
        content = content,
    )
}

/**
 * Builds the reply menu entries for a Mac turn: copy, ask AI, select text,
 * read aloud / stop reading, share and fork.
 */
@Composable
fun macReplyMenu(
    session: RemoteSession,
    turn: RemoteTurn?,
    macName: String,
    fork: (RemoteTurn) -> Unit,
    selectText: (String) -> Unit,
): List<ReplyMenuItem> {
    val context = LocalContext.current
    val lookup = rememberLookup()
    // A turn counts as busy while either the session streams or its run state is RUNNING.
    // MacReplyMenu receives this as running, which decides the fork item's flag.
    val streaming = session.streaming || session.run == RemoteRun.RUNNING
    // Null or live turns give empty text, so the copy, share, select and read-aloud actions work
    // on nothing until the answer is finished. The text is recomputed only when the turn instance
    // changes.
    val text = remember(turn) { if (turn == null || turn.isLive) "" else RemoteTurn.answerText(turn) }
    val items = MacReplyMenu.items(
        turn = turn,
        hub = session.isHub,
        running = streaming,
        speaking = turn != null && SpeechReader.speakingId == turn.id,
        text = text,
    )
    // The remembered entries aren't rebuilt when turn/fork/selectText change,
    // so each tap reads their current values from these states.
    val row = rememberUpdatedState(Triple(turn, fork, selectText))
    // Only the offline message reads this, at the moment of the tap.
    val mac = rememberUpdatedState(macName)
    // A new items list, for example READ_ALOUD swapping to STOP_READING when speaking starts,
    // rebuilds every entry. The copy text is also derived once per rebuild.
    return remember(session, items, text, lookup, context) {
        val copy = MarkdownText.copyText(text)
        items.map { (item, flag) ->
            when (item) {
                // The clipboard receives the MarkdownText.copyText form of the answer, not the raw
                // text.
                MacReplyMenu.Item.COPY -> ReplyMenuItem(lookup("Copy"), IosGlyphs.squareOnSquare ) {
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("Mireto", copy))
                }

                // The action goes through asks. run is intentionally empty.
                MacReplyMenu.Item.ASK_AI -> ReplyMenuItem(lookup("Ask AI"), IosGlyphs.quoteBubble, asks = session::ask, run = {})

                // Passes the text captured at build time to whichever selectText callback is
                // current at tap time.
                MacReplyMenu.Item.SELECT_TEXT -> ReplyMenuItem(lookup("Select Text"), Icons.Outlined.TextFields , run = { row.value.third(text) })

                // READ_ALOUD and STOP_READING both call toggle with the turn's id. Which of the
                // two is shown depends on whether SpeechReader.speakingId matches this turn.
                MacReplyMenu.Item.READ_ALOUD -> ReplyMenuItem(lookup("Read Aloud"), IosGlyphs.speakerWave2Small, run = { row.value.first?.let { SpeechReader.toggle(it.id, text) } })

                MacReplyMenu.Item.STOP_READING -> ReplyMenuItem(lookup("Stop Reading"), IosGlyphs.stopCircle, run = { row.value.first?.let { SpeechReader.toggle(it.id, text) } })

                MacReplyMenu.Item.SHARE -> ReplyMenuItem(
                    lookup("Share"), IosGlyphs.squareAndArrowUp,
                    run = {
                        runCatching {
                            // The share sheet opens as a chooser with no title. runCatching means
                            // a failed launch is dropped silently.
                            context.startActivity(Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, copy), null
                            ))
                        }
                    },
                )
                // The flag paired with this item is whether it is enabled (not while a run is
                // active). Other items ignore their flag.
                MacReplyMenu.Item.FORK -> ReplyMenuItem(
                    lookup("Fork from here"), IosGlyphs.arrowTriangleBranch,
                    enabled = flag,
                    run = {
                        val (turn, fork, _) = row.value
                        if (turn != null) {
                            // The checks run in order: offline first, then canFork. For example, a
                            // connected session whose reply is still running gets the stop message
                            // instead of forking.
                            if (!session.connected) {
                                session.problem = mac.value + " is offline."
                            } else if (session.canFork(turn)) {
                                fork(turn)
                            } else {
                                session.problem = "Stop the running reply before forking this chat."
                            }
                        }
                    },
                )
            }
        }
    }
}
