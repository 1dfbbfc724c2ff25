/*
 * Shows text whose URL link annotations respond to press-and-hold gestures and falls back to a
 * plain Text when there are none. The pointer handler hit-tests each down against the last layout
 * stored from onTextLayout using linkAt. It then times the hold in two phases with hold. A
 * completed long press records a LinkPress built from linkRects; drawBehind tints it and a Box is
 * positioned over its bounds to anchor the menu. The consuming, press and shown states carry
 * results from the gesture coroutine back into composition.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.LinkMenu
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors
import kotlin.math.roundToInt

/** Text with links. Holding a link for half the long-press timeout disables selection;
 *  releasing before the full timeout opens the link, holding past it tints the link and
 *  shows a link menu over it. */
@Composable
internal fun LinkedText(
    text: MathText,
    modifier: Modifier,
    style: TextStyle,
    semantics: Modifier = Modifier,
    growing: Boolean = false,
) {
    // Recomputed only when the annotated string changes; only LinkAnnotation.Url entries are kept,
    // each reduced to a range that carries its URL string, so other link annotations get no
    // gesture handling here.
    val links = remember(text.text) {
        text.text.getLinkAnnotations(0, text.text.length).mapNotNull { range ->
            (range.item as? LinkAnnotation.Url)?.let {
                AnnotatedString.Range(it.url, range.start, range.end)
            }
        }
    }
    val fade = rememberTextFade(text.text, growing)
    val tints = remember { CodeTints() }
    val colors = LocalMarkdownColors.current
    // Without URL links, no Box or pointer handler is built and the caller's modifier goes
    // straight onto the Text; in the link branch it goes on the Box instead.
    if (links.isEmpty()) {
        Text(text.text, modifier.then(semantics).fadeIn(fade).codeTints(tints, colors.neutralFill),
            inlineContent = text.content,
            onTextLayout = { fade.layout = it; tints.layout = it }, style = style)
        return
    }
    val uriHandler = LocalUriHandler.current
    val haptics = LocalHapticFeedback.current
    // The gesture handler outlives recompositions; it reads the latest opener through this state.
    val open = rememberUpdatedState<(String) -> Unit> { url ->
        runCatching { uriHandler.openUri(url) }
    }
    // Written on every layout, read by the gesture handler.
    val layout = remember { arrayOfNulls<TextLayoutResult>(1) }
    // True only while this handler owns a gesture past its first half-timeout; the finally block
    // resets it even when the gesture coroutine is cancelled.
    var consuming by remember { mutableStateOf(false) }
    // Kept after the gesture ends so the anchor box stays composed, while shown alone controls the
    // menu and the tint; dismissing clears shown but keeps press.
    var press by remember { mutableStateOf<LinkPress?>(null) }
    var shown by remember { mutableStateOf(false) }
    val body: @Composable () -> Unit = {
        Text(text.text,
            Modifier.fillMaxWidth().then(semantics).fadeIn(fade).codeTints(tints, colors.neutralFill),
            inlineContent = text.content,
            onTextLayout = { layout[0] = it; fade.layout = it; tints.layout = it }, style = style)
    }
    Box(modifier
        .drawBehind { // the tint shows the whole span, wrapped lines included
            // Each line rect is widened by 2dp on both sides only horizontally; at density 2 a
            // 100px rect becomes 108px wide, starting 4px further left.
            if (shown) for (rect in press?.rects.orEmpty()) {
                val pad = 2.dp.toPx()
                drawRoundRect(colors.neutralFill,
                    topLeft = rect.topLeft - Offset(pad, 0f),
                    size = rect.size.copy(width = rect.width + 2 * pad),
                    cornerRadius = CornerRadius(4.dp.toPx()))
            }
        }
        .pointerInput(links) {
            awaitEachGesture {
                // The Initial pass lets this handler see events before the Text's own handlers,
                // and it also accepts a down already consumed by them.
                val down = awaitFirstDown(requireUnconsumed = false,
                    pass = PointerEventPass.Initial)
                // No layout has been reported yet, so nothing can be hit-tested and the gesture is
                // ignored.
                val l = layout[0] ?: return@awaitEachGesture
                val link = linkAt(l, down.position, links) ?: return@awaitEachGesture
                val longPressAt = viewConfiguration.longPressTimeoutMillis
                // The two waits add up to exactly the timeout: with 401 ms the first lasts 200 ms
                // and the second 201 ms. A lift during the first wait makes this handler do
                // nothing.
                if (hold(down, longPressAt / 2) == Hold.HELD) {
                    consuming = true
                    try {
                        when (hold(down, longPressAt - longPressAt / 2)) {
                            // Only a release between half and full timeout opens the link; the
                            // call goes through the updated state so it uses the current URI
                            // handler.
                            Hold.LIFTED -> open.value(link.item)
                            Hold.LEFT -> {}
                            Hold.HELD -> {
                                // Each completed long press replaces the previous LinkPress,
                                // moving both the tint and the menu anchor.
                                press = LinkPress(link.item,
                                    linkRects(l, link.start, link.end))
                                shown = true
                                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                                // Swallow the rest of the gesture until every pointer is up.
                                var more: PointerEvent
                                // Consuming every change on the Initial pass keeps the text's
                                // children from reacting to the drag or lift that follows the long
                                // press.
                                do {
                                    more = awaitPointerEvent(PointerEventPass.Initial)
                                    more.changes.forEach { it.consume() }
                                } while (more.changes.any { it.pressed })
                            }
                        }
                    } finally { consuming = false }
                }
            }
        }) {
        // Switching between the two branches swaps the composable tree around the same body
        // whenever consuming flips.
        if (consuming) DisableSelection { body() } else body()
        val actions = press
        if (actions != null) {
            val density = LocalDensity.current
            // An anchor box covering the pressed link's bounds.
            Box(Modifier
                .offset { IntOffset(actions.bounds.left.roundToInt(), actions.bounds.top.roundToInt()) }
                .size(with(density) { (actions.bounds.right - actions.bounds.left).toDp() },
                    with(density) { (actions.bounds.bottom - actions.bounds.top).toDp() })) {
                val target = actions.url
                IosMenu(shown, { shown = false }) {
                    // A null title is shown as an empty line rather than leaving out the header.
                    Text(LinkMenu.title(target).orEmpty(),
                        modifier = Modifier.padding(start = 20.dp, end = 20.dp, top = 6.dp, bottom = 4.dp),
                        color = LocalCrystal.current.secondary, fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 3)
                    IosMenuSeparator()
                    // The items are built from the URL and the current opener at composition;
                    // choosing any of them hides the menu.
                    ReplyMenuItems(linkMenu(target, open.value)) { shown = false }
                }
            }
        }
    }
}

/** Waits up to [ms] for the [down] pointer to lift or leave the touch slop; HELD if neither happens. */
private suspend fun AwaitPointerEventScope.hold(down: PointerInputChange, ms: Long): Hold =
    withTimeoutOrNull(ms) {
        var hold: Hold? = null
        while (hold == null) {
            // Only changes for the original pointer count; events from other pointers are passed
            // over and the loop keeps waiting.
            val change = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull {
                it.id == down.id
            }
            hold = when {
                // A missing or already consumed change means another handler took the pointer,
                // which counts as leaving.
                change == null || change.isConsumed -> Hold.LEFT
                !change.pressed -> Hold.LIFTED
                (change.position - down.position).getDistance() > viewConfiguration.touchSlop ->
                    Hold.LEFT
                else -> null
            }
        }
        // The loop exits only once hold is set, so the assertion cannot fail; a timeout instead
        // cancels the block and yields HELD.
        hold!!
    } ?: Hold.HELD

/** The link under [at], checking the character at the hit offset and the one before it. */
fun linkAt(layout: TextLayoutResult, at: Offset,
           links: List<AnnotatedString.Range<String>>): AnnotatedString.Range<String>? {
    // Points above or below the text are rejected because getOffsetForPosition would otherwise map
    // them to the nearest line.
    if (at.y < 0f || at.y >= layout.size.height) return null
    val offset = layout.getOffsetForPosition(at)
    // The earlier offset is tried first because a touch on the right half of a character maps to
    // the following offset; for a link ending at 10 that offset is 10, outside the range, but 9
    // lies inside it. The bounding-box check rejects blank space past a line's end.
    return listOf(offset - 1, offset).firstNotNullOfOrNull { candidate ->
        links.firstOrNull { candidate in it.start until it.end }
            ?.takeIf { layout.getBoundingBox(candidate).contains(at) }
    }
}

/** One rect per line the link spans, covering its characters on that line. */
fun linkRects(layout: TextLayoutResult, start: Int, end: Int): List<Rect> {
    if (end <= start) // an empty range: the box of the nearest character
        // Clamping keeps the index valid; for empty text it becomes 0.
        return listOf(layout.getBoundingBox(start.coerceIn(0, (layout.layoutInput.text.length - 1).coerceAtLeast(0))))
    val rects = mutableListOf<Rect>()
    for (line in layout.getLineForOffset(start)..layout.getLineForOffset(end - 1)) {
        val from = maxOf(start, layout.getLineStart(line))
        // With visibleEnd, trailing whitespace at a line break is left out, so a line holding only
        // such link characters gets no rect.
        val to = minOf(end, layout.getLineEnd(line, visibleEnd = true))
        if (to <= from) continue
        val first = layout.getBoundingBox(from)
        val last = layout.getBoundingBox(to - 1)
        // Taking the min and max of the first and last boxes covers right-to-left runs, where the
        // last character lies left of the first; the height always spans the full line.
        rects += Rect(minOf(first.left, last.left), layout.getLineTop(line),
            maxOf(first.right, last.right), layout.getLineBottom(line))
    }
    // If every line was skipped, the first character's box still gives the tint and the menu
    // anchor something to use.
    return rects.ifEmpty { listOf(layout.getBoundingBox(start)) }
}

/** How a held pointer ended a wait: still down in place, lifted, or moved off or taken away. */
private enum class Hold { HELD, LIFTED, LEFT }
