/*
 * Holds helpers for recording per-index flags in a string, a check for page-citation links, and
 * the composable that draws a fenced code block. CodeCard builds a syntax-coloured string, shows
 * it unwrapped in a sideways-scrolling box, and wires one copy lambda to both the header button
 * and the long-press menu. A remembered copied flag drives a LaunchedEffect that clears it after
 * two seconds.
 */
package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.MarkdownLayout
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors
import kotlinx.coroutines.delay

/**
 * Indexes `s` directly, so the caller must keep `i` below the length. Five separator characters
 * count as breaks.
 */
internal fun codeRoomBreaks(s: String, i: Int): Boolean = s[i] in "\n\r\u2028\u2029\u0085"

/**
 * ORs `flags` into the entry at `index`, unless `index` is past the end, inside a code span,
 * or on a line break.
 */
internal fun codeRoomNext(
    s: String,
    map: HashMap<Int, Int>,
    list: List<Triple<Int, Int, Boolean>>,
    index: Int,
    flags: Int,
) {
    // The bounds test comes first, so `codeRoomBreaks` never reads past the end of `s`.
    if (index >= s.length || list.codeRoomInside(index) || codeRoomBreaks(s, index)) return
    // A missing entry starts at 0, and OR makes repeats harmless: flags 1 then 1 stay 1, while 1
    // then 2 give 3.
    map[index] = (map[index] ?: 0) or flags
}

internal fun codeRoomAdd(
    map: HashMap<Int, Int>,
    start: Int,
    value: Int,
) {
    // This adds rather than ORs, so repeated calls accumulate: adding 2 twice at one start gives
    // 4. No bounds, span or break checks are made here.
    map[start] = (map[start] ?: 0) + value
}

/** A page citation (`#page-cite:text=`/`time=`/`pdf=`) with a non-empty value. */
fun isPageCitation(url: String): Boolean {
    // Only the first marker counts, and anything before it is ignored.
    val i = url.indexOf("#page-cite:")
    if (i < 0) return false
    val rest = url.substring(i + "#page-cite:".length)
    // The value must follow the key: "#page-cite:time=" is false, "#page-cite:time=5" is true.
    return listOf("text=", "time=", "pdf=").any { rest.startsWith(it) && rest.length > it.length }
}

/**
 * A fenced code block: a tinted card, a language header row, and the body on unwrapped lines
 * with HORIZONTAL scrolling — long lines are never wrapped. The card spans the column width;
 * the body scrolls sideways inside it (`horizontalScroll`).
 *
 * A long press on the card opens the message actions menu. The header gets a direct copy
 * action, and `DisableSelection` keeps a drag from selecting.
 */
@Composable
internal fun CodeCard(
    code: String,
    language: String,
) {
    val crystal = LocalCrystal.current
    val colors = LocalMarkdownColors.current
    val context = LocalContext.current
    val menu = LocalReplyMenu.current
    val menuShown = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf(false) }
    // Keyed on the flag's value, so the effect restarts only when the flag flips. When it becomes
    // true it waits 2 s and resets the flag. A second copy while the flag is still true keeps the
    // same key and does not restart the timer.
    LaunchedEffect(readCopied(copied)) {
        if (readCopied(copied)) {
            delay(2000)
            setCopied(copied, false)
        }
    }
    // Syntax-colour only; the body uses the shared code font.
    val highlighted =
        remember(code, language, colors, crystal.text) {
            buildAnnotatedString {
                // Tokens come from the display form of the code, while the copy action places the
                // raw `code` on the clipboard.
                val base = MarkdownLayout.codeShown(code)
                for (t in
                    com.mireto.companion.data.CodeHighlighter
                        .tokens(base, language)) {
                    when (t.kind) {
                        com.mireto.companion.data.CodeHighlighter.Kind.KEYWORD,
                        com.mireto.companion.data.CodeHighlighter.Kind.TYPE,
                        com.mireto.companion.data.CodeHighlighter.Kind.NUMBER,
                        -> {
                            // Keywords, types and numbers share the keyword colour.
                            withStyle(SpanStyle(color = colors.keyword)) { append(t.text) }
                        }

                        com.mireto.companion.data.CodeHighlighter.Kind.STRING -> {
                            withStyle(SpanStyle(color = colors.string)) { append(t.text) }
                        }

                        com.mireto.companion.data.CodeHighlighter.Kind.COMMENT -> {
                            withStyle(SpanStyle(color = colors.comment)) { append(t.text) }
                        }

                        // Tokens with no kind are appended without a span, so they take the Text's
                        // `crystal.text` colour.
                        null -> {
                            append(t.text)
                        }
                    }
                }
            }
        }
    val copy =
        remember(context, code) {
            {
                (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                    ?.setPrimaryClip(ClipData.newPlainText("Code", code))
                // The flag is set even when the clipboard cast yields null and nothing is copied.
                setCopied(copied, true)
                // Ending with Unit gives the lambda the type () -> Unit.
                Unit
            }
        }
    val shape = RoundedCornerShape(12.dp)
    Box(modifier = Modifier.fillMaxWidth()) {
        // The click handler is empty; only a long press acts, by opening the menu.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(colors.controlFill, shape)
                    .border(1.dp, crystal.stroke, shape)
                    .combinedClickable(
                        onClick = {},
                        onLongClick = { setMenuExpanded(menuShown, true) },
                        onLongClickLabel = L("Message actions"),
                    ),
        ) {
            DisableSelection {
                codeCardCopyButton(language, crystal, copy, copied)
            }
            Spacer(Modifier.height(1.dp))
            // With `softWrap = false`, long lines overflow the card width, and this scroll state
            // lets the user pan to them.
            Box(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                DisableSelection {
                    Text(
                        highlighted,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                        color = crystal.text,
                        softWrap = false,
                        style =
                            TextStyle(
                                fontSize = 13.sp,
                                fontFamily = codeFont,
                            ),
                    )
                }
            }
        }

        // The menu is a sibling of the card inside the outer Box, so it is placed against the
        // card. Its items reuse the same copy lambda as the header.
        IosMenu(expanded = readMenuExpanded(menuShown), onDismissRequest = { setMenuExpanded(menuShown, false) }) {
            codeCardMenuItems(copy, menu, menuShown, this)
        }
    }
}
