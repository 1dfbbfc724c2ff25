package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.text.contextmenu.builder.item
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuItem
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuKeys
import androidx.compose.foundation.text.contextmenu.modifier.appendTextContextMenuComponents
import androidx.compose.foundation.text.contextmenu.modifier.filterTextContextMenuComponents
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.FindInPage
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import com.mireto.companion.data.MarkdownText
import com.mireto.companion.data.PhoneReplyMenu
import com.mireto.companion.data.PhoneTurn
import com.mireto.companion.remote.LinkMenu
import com.mireto.companion.voice.SpeechReader

/** Long-press actions of the reply being rendered; empty where none is provided. */
val LocalReplyMenu = compositionLocalOf<List<ReplyMenuItem>> { emptyList() }

/** Optional quote handler for the surrounding content; null by default. */
val LocalQuote = compositionLocalOf<((String) -> Unit)?> { null }

/**
 * Binds every item that asks about a passage to the given one. When the passage is empty
 * those items are dropped; the others stay as they are.
 */
fun List<ReplyMenuItem>.about(passage: () -> String?): List<ReplyMenuItem> {
    // Returns the list itself, without calling passage, when no item asks about a passage.
    if (none { it.asks != null }) return this
    // A null passage counts as empty, so every asking item is dropped.
    val text = passage().orEmpty()
    return mapNotNull { item ->
        val asks = item.asks ?: return@mapNotNull item
        if (text.isEmpty()) null
        else ReplyMenuItem(item.title, item.icon, item.enabled) { asks(text) }
    }
}

/** The menu items as the long press shows them; each closes the menu before it runs. */
@Composable
fun ColumnScope.ReplyMenuItems(items: List<ReplyMenuItem>, close: () -> Unit) {
    // Only items that need no passage are shown; asking items must first be bound with about.
    val quoting = items.filter { it.asks == null }
    quoting.forEach { item ->
        val run = remember(close, item) { { close(); item.run() } }
        IosMenuItem(
            title = item.title,
            onClick = run,
            icon = item.icon,
            enabled = item.enabled,
        )
    }
}

/** The enabled items that need no passage, as accessibility custom actions. */
fun replyCustomActions(items: List<ReplyMenuItem>) =
    items.filter { it.enabled && it.asks == null }.map { item ->
        CustomAccessibilityAction(item.title) { item.run(); true }
    }

/** Puts the items on the semantics as custom actions; unchanged when there are none. */
fun Modifier.replyActions(items: List<ReplyMenuItem>): Modifier {
    val actions = replyCustomActions(items)
    // Adds no semantics node when there is no action to offer.
    return if (actions.isEmpty()) this else semantics { customActions = actions }
}

@Composable
fun phoneReplyMenu(
    turn: PhoneTurn,
    latest: Boolean,
    running: Boolean,
    inCall: Boolean,
    selectText: (String) -> Unit,
): List<ReplyMenuItem> {
    val context = LocalContext.current
    val lookup = rememberLookup()
    val items = PhoneReplyMenu.items(
        turn,
        latest,
        running,
        inCall,
        SpeechReader.speakingId == turn.id,
    )
    // With no items there is nothing to act on, so the text stays empty.
    val raw = if (items.isEmpty()) "" else turn.text
    // The remembered actions call the latest callback.
    val showSelection by rememberUpdatedState(selectText)
    // items is a key, so a change in SpeechReader.speakingId swaps Read Aloud and Stop Reading.
    // selectText is not a key because it is read through showSelection.
    return remember(turn.id, items, raw, lookup, context) {
        // Text used by Copy and Share.
        val text = MarkdownText.copyText(raw)
        items.map { item ->
            when (item) {
                PhoneReplyMenu.Item.COPY -> ReplyMenuItem(
                    lookup("Copy"), IosGlyphs.squareOnSquare,
                ) { copyText(context, "Mireto", text) }
                // Selection gets the raw text, while Copy and Share get the copyText form.
                PhoneReplyMenu.Item.SELECT_TEXT -> ReplyMenuItem(
                    lookup("Select Text"), Icons.Outlined.TextFields,
                ) { showSelection(raw) }
                // Read Aloud and Stop Reading both toggle the same turn. Which one is listed
                // depends on whether this turn is the one speaking.
                PhoneReplyMenu.Item.READ_ALOUD -> ReplyMenuItem(
                    lookup("Read Aloud"), IosGlyphs.speakerWave2Small,
                ) { SpeechReader.toggle(turn.id, raw) }
                PhoneReplyMenu.Item.STOP_READING -> ReplyMenuItem(
                    lookup("Stop Reading"), IosGlyphs.stopCircle,
                ) { SpeechReader.toggle(turn.id, raw) }
                PhoneReplyMenu.Item.SHARE -> ReplyMenuItem(
                    lookup("Share"), IosGlyphs.squareAndArrowUp,
                ) { shareText(context, text) }
            }
        }
    }
}

/** A link's long-press actions, as [LinkMenu.items] lists them for [url]. */
@Composable
fun linkMenu(url: String, open: (String) -> Unit): List<ReplyMenuItem> {
    val context = LocalContext.current
    val lookup = rememberLookup()
    // The remembered actions call the latest callback.
    val openLink by rememberUpdatedState(open)
    // open is not a key because it is read through openLink.
    return remember(lookup, url, context) {
        LinkMenu.items(url).map { item ->
            when (item) {
                LinkMenu.Item.OPEN -> ReplyMenuItem(
                    lookup("Open"), Icons.Outlined.FindInPage,
                ) { openLink(url) }
                LinkMenu.Item.COPY_PATH -> ReplyMenuItem(
                    lookup("Copy Path"), IosGlyphs.squareOnSquare,
                ) { copyText(context, "Path", LinkMenu.copied(url)) }
                LinkMenu.Item.OPEN_LINK -> ReplyMenuItem(
                    lookup("Open Link"), Icons.Outlined.Explore,
                ) { openLink(url) }
                LinkMenu.Item.COPY_LINK -> ReplyMenuItem(
                    lookup("Copy Link"), IosGlyphs.squareOnSquare,
                ) { copyText(context, "Link", LinkMenu.copied(url)) }
                LinkMenu.Item.SHARE -> ReplyMenuItem(
                    lookup("Share…"), IosGlyphs.squareAndArrowUp,
                ) { shareText(context, url) }
            }
        }
    }
}

/**
 * Adds an Ask AI item to the text selection menu of [content]. The item runs the menu's own
 * Copy item against a clipboard that hands the copied text to [ask]; without a Copy item the
 * Ask AI item is filtered out. With no [ask], [content] is shown as is.
 */
@Composable
fun AskAiSelection(ask: ((String) -> Unit)?, content: @Composable (Modifier) -> Unit) {
    if (ask == null) {
        content(Modifier)
        return
    }
    val label = L("Ask AI")
    val currentAsk by rememberUpdatedState(ask)
    val clipboard = LocalClipboard.current
    val asking = remember(clipboard) { AskingClipboard(clipboard) }
    // The platform Copy item, captured while the menu's components are filtered.
    val copy = remember { arrayOfNulls<TextContextMenuItem>(1) }
    val modifier = Modifier
        .appendTextContextMenuComponents {
            // Cleared on every build so a Copy item from an earlier menu is never reused. The
            // filter below sets it again.
            copy[0] = null
            item(key = AskAiKey, label = label) {
                val copyItem = copy[0]
                // With no Copy item there is no text to hand over, so the menu just closes.
                if (copyItem == null) {
                    close()
                    return@item
                }
                // Set before Copy runs so its text goes to ask instead of the clipboard. Empty
                // text is ignored.
                asking.taking = { text ->
                    if (text.isNotEmpty()) currentAsk(text)
                }
                try {
                    copyItem.onClick(this)
                } finally {
                    asking.taking = null
                }
            }
        }
        .filterTextContextMenuComponents { component ->
            if (component.key == TextContextMenuKeys.CopyKey && component is TextContextMenuItem) {
                copy[0] = component
            }
            // Everything stays except Ask AI, which is kept only when a Copy item was found.
            component.key != AskAiKey || copy[0] != null
        }
    // The content's Copy writes through this clipboard, which is what lets Ask AI take the text.
    CompositionLocalProvider(LocalClipboard provides asking) {
        content(modifier)
    }
}

private fun copyText(context: Context, label: String, text: String) {
    // If the service is not a ClipboardManager, nothing is copied.
    val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    manager?.setPrimaryClip(ClipData.newPlainText(label, text))
}

private fun shareText(context: Context, text: String) {
    // Any failure to start the chooser is swallowed, so Share then does nothing.
    runCatching {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                null,
            )
        )
    }
}
