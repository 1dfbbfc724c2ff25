/*
 * Gathers what a chat transcript shows beside its messages: the stamp line and user bubble text,
 * bottom sheets for a step's detail, cited sources, text selection and an attached context, and
 * Markdown exports of phone and Mac chats. Each sheet is a modal bottom sheet with the shared
 * header of title and close button. Each sheet calls its close callback on dismissal, and Select
 * Text's buttons call it after acting. The two export functions collect blocks in a list and join
 * them with blank lines.
 */
package com.mireto.companion.ui

import android.content.Context
import android.text.format.DateFormat
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.WebAsset
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.ChatFile
import com.mireto.companion.data.ChatStamp
import com.mireto.companion.data.PhoneTurn
import com.mireto.companion.data.ToolSource
import com.mireto.companion.remote.AskContext
import com.mireto.companion.remote.Mention
import com.mireto.companion.remote.RemoteMedia
import com.mireto.companion.remote.RemoteTurn
import com.mireto.companion.remote.StepContent
import com.mireto.companion.remote.StepDetail
import com.mireto.companion.theme.LocalCrystal
import org.json.JSONObject

/** The date line above a turn that starts after a pause: "Today 10:42", in the phone's clock
 *  style; [centered] sets it in the middle of the row. */
@Composable
fun ChatStampLine(ms: Long, centered: Boolean) {
    val crystal = LocalCrystal.current
    val context = LocalContext.current
    // Computed once per timestamp. The 24-hour choice is read from the system setting at that
    // moment, so a later change to it shows only when ms changes.
    val (day, time) = remember(ms) { ChatStamp.text(ms, twentyFourHour = DateFormat.is24HourFormat(context)) }
    Text(
        "$day $time",
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        color = crystal.secondary,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
        maxLines = 1,
    )
}

/** The text of a user bubble, with mentions readable and the words find marks highlighted. */
@Composable
fun UserBubbleText(text: String, mark: FindMark, dark: Boolean, modifier: Modifier = Modifier) {
    val crystal = LocalCrystal.current
    // Rebuilt only when the text, mark or dark flag changes. Mentions are made readable before
    // highlighting, so find marks apply to the readable form.
    val shown = remember(text, mark, dark) {
        FindMark.highlight(AnnotatedString(Mention.readable(text)), mark, dark)
    }
    Text(shown, modifier, color = crystal.text, style = userTextStyle())
}

/** The header every transcript sheet shares: a title and the close button. */
@Composable
private fun ColumnScope.SheetTitle(title: String, close: () -> Unit) {
    val crystal = LocalCrystal.current
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the free width, is marked as a heading for accessibility, and wraps to
        // at most two lines before ellipsizing.
        Text(
            title,
            Modifier.weight(1f).semantics { heading() },
            color = crystal.text,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        SheetClose(onClick = close)
    }
}

/** A titled monospace block, scrolling sideways so long lines keep their shape. */
@Composable
private fun CodeSection(title: String, text: String) {
    val crystal = LocalCrystal.current
    Text(title, color = crystal.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp, bottom = 6.dp))
    // With soft wrap off and a horizontal scroll, each line stays whole. The clip comes before the
    // background so the fill gets rounded corners.
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(ios.controlFill)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = crystal.text,
        fontSize = 12.sp,
        lineHeight = 17.sp,
        fontFamily = codeFont,
        softWrap = false,
    )
}

/** The detail of one flow step: what it ran and what came back, or why nothing did. */
@Composable
fun StepDetailSheet(step: JSONObject, close: () -> Unit) {
    // Partial expansion is allowed, so the sheet can rest half open.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        containerColor = ios.menu,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        SheetTitle(StepContent.stepTitle(step), close)
        SelectionContainer {
            Column(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 560.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            ) {
                // An edit diff, when the step yields one, takes the place of the plain input. With
                // neither, no input block is shown.
                val input = remember(step) { StepDetail.editDiff(step) ?: StepDetail.input(step) }
                input?.let { CodeSection(it.title, it.text) }
                val error = remember(step) { StepDetail.error(step) }
                // With neither an error nor a result, the sheet shows a line chosen from the
                // step's status instead.
                val result = remember(step) { StepDetail.resultOutputOf(step) }
                when {
                    // An error wins over a result, so a step with both shows only the error, under
                    // the result title.
                    error != null -> CodeSection(StepDetail.resultTitle(step), error)
                    // A result with an empty title falls back to the step's result title.
                    result != null -> CodeSection(result.title.ifEmpty { StepDetail.resultTitle(step) }, result.text)
                    else -> Text(
                        StepDetail.emptyResult(step.optString("flowRunStatus")),
                        color = LocalCrystal.current.secondary,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 12.dp),
                    )
                }
            }
        }
    }
}

/** The sources a reply cited; a tap opens one. */
@Composable
fun SourcesSheet(sources: List<ToolSource>, open: (RemoteMedia) -> Unit, close: () -> Unit) {
    val crystal = LocalCrystal.current
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        containerColor = ios.menu,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        SheetTitle(L("Sources"), close)
        Column(
            Modifier.fillMaxWidth().heightIn(max = 560.dp).verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        ) {
            // One tappable block per source; an empty list leaves only the header.
            for (source in sources) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clickable { open(RemoteMedia(source.url, source.title)) }
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // An untitled source shows its URL as the title.
                    Text(
                        source.title.ifEmpty { source.url },
                        color = crystal.text, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    // A source with a page number shows the page instead of the URL. For example,
                    // page 3 fills "Page %@" with "3".
                    val where = source.page?.let { fill(L("Page %@"), it.toString()) } ?: source.url
                    // A middle ellipsis keeps both ends of a long URL visible.
                    Text(where, color = crystal.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.MiddleEllipsis)
                }
            }
        }
    }
}

/** A reply's whole text to select from; the selection can be copied, or [send] sends the whole
 *  text on as a message. */
@Composable
fun SelectTextSheet(text: String, send: (String) -> Unit, close: () -> Unit) {
    val crystal = LocalCrystal.current
    // Skipping partial expansion opens this sheet fully at once.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = ios.menu,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        SheetTitle(L("Select Text"), close)
        // A weight with fill false gives the text only the height it needs, up to what is left
        // after the header and the button row.
        SelectionContainer(Modifier.weight(1f, fill = false)) {
            Text(
                text,
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                color = crystal.text,
                fontSize = 16.sp,
                lineHeight = 22.sp,
            )
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val context = LocalContext.current
            // Copies the whole text, not the current selection, and then closes.
            MacCardButton(L("Copy All"), { context.copy(text); close() }, Modifier.weight(1f))
            // Passes the whole text on through the send callback, then closes.
            MacCardButton(L("Send"), { send(text); close() }, Modifier.weight(1f), primary = true)
        }
    }
}

/** The full content of a context attached to an ask: each section under its label, and the
 *  link it was captured from. */
@Composable
fun ContextDetailSheet(context: AskContext, close: () -> Unit) {
    val crystal = LocalCrystal.current
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        containerColor = ios.menu,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        SheetTitle(context.title, close)
        SelectionContainer {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 560.dp).verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            ) {
                // The detail line and link appear only when present. Sections follow in order,
                // each with its label only if it has one.
                if (context.detail.isNotEmpty()) {
                    Text(context.detail, color = crystal.secondary, fontSize = 13.sp)
                }
                context.url?.let { Text(it, color = crystal.blue, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp)) }
                for (section in context.sections) {
                    section.title?.let {
                        Text(it, color = crystal.secondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
                    }
                    Text(section.text, color = crystal.text, fontSize = 15.sp, lineHeight = 21.sp, modifier = Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/** The glyph of a context's source: a web page, a window, an app, messages, text or a channel. */
fun contextIcon(kind: AskContext.Kind): ImageVector = when (kind) {
    // The when is an expression, so it must cover every kind; a new kind without an icon here does
    // not compile.
    AskContext.Kind.PAGE -> Icons.Outlined.Language
    AskContext.Kind.WINDOW -> Icons.Outlined.WebAsset
    AskContext.Kind.APP -> Icons.Outlined.Apps
    AskContext.Kind.MESSAGES -> Icons.Outlined.ChatBubbleOutline
    AskContext.Kind.TEXT -> Icons.Outlined.Notes
    AskContext.Kind.CHANNEL -> Icons.Outlined.Tag
    AskContext.Kind.OTHER -> Icons.Outlined.Description
}

/** A phone chat as Markdown: the title as a heading, then each ask and reply under its speaker. */
fun chatMarkdown(file: ChatFile): String = buildList {
    // An untitled chat gets no heading, so the export starts with the first turn.
    if (file.chat.title.isNotEmpty()) add("# ${file.chat.title}")
    // Hidden messages are dropped before grouping into turns, so they never reach the export.
    for (turn in PhoneTurn.group(file.messages.filter { !it.isHidden })) {
        turn.user?.let { user ->
            val parts = (listOf(user.text.trim()) + user.attachments.map { "[${it.name}]" }).filter { it.isNotEmpty() }
            // A turn with neither text nor attachments adds no You block.
            if (parts.isNotEmpty()) add("**You**\n\n" + parts.joinToString("\n"))
        }
        // The reply block is added only when the trimmed reply text is non-empty.
        turn.text.trim().takeIf { it.isNotEmpty() }?.let { add("**Mireto**\n\n$it") }
    }
}.joinToString("\n\n")

/** A Mac chat as Markdown: each ask, with mentions readable, and the [agent]'s replies. */
fun conversationMarkdown(agent: String, turns: List<RemoteTurn>): String = buildList {
    for (turn in turns) {
        // A missing ask, missing plain text or blank readable text adds no You block.
        turn.ask?.plainText?.let { Mention.readable(it).trim() }?.takeIf { it.isNotEmpty() }?.let { add("**You**\n\n$it") }
        // Only non-user replies count. Their trimmed, non-empty texts join with blank lines into
        // one block, so two replies give a single block under the agent's name.
        val reply = turn.replies.filter { !it.isUser }.map { it.plainText.trim() }.filter { it.isNotEmpty() }.joinToString("\n\n")
        if (reply.isNotEmpty()) add("**$agent**\n\n$reply")
    }
}.joinToString("\n\n")

/** Puts [text] on the clipboard. */
fun copyToClipboard(text: String, context: Context) = context.copy(text)
