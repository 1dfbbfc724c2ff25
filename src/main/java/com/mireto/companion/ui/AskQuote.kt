/*
 * Composables that show a pending quote, committed quotes, context chips and note cards. QuoteCard
 * animates a removable quote in and out. The other three rows sit at the end edge and cap their
 * width at min(300dp, maxWidth − 48dp). Each row collapses its children into one accessibility
 * description built from its text. AskContextRow and AskNoteRow keep a remembered flag, reset when
 * the context changes, that shows ContextDetailSheet while true; the lambda passed to the sheet
 * clears it.
 */
package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.AskContext
import com.mireto.companion.remote.MacQuote
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalMarkdownColors

/**
 * Shows a quote bar while quote is non-null and animates it away when quote turns null. The bar
 * fades and expands from the top over 200ms, and fades and shrinks toward the top over 150ms.
 */
@Composable
fun QuoteCard(quote: String?, remove: () -> Unit) {
    // Keeps the last non-null quote so the exit animation still shows its text.
    val lastQuote = remember { arrayOfNulls<String>(1) }
    // This write happens during composition and is never cleared. During the exit animation quote
    // is already null, so the content below still reads the previous text from the array.
    if (quote != null) lastQuote[0] = quote
    AnimatedVisibility(
        visible = quote != null,
        enter = fadeIn(tween(200, easing = EaseOut)) + expandVertically(tween(200, easing = EaseOut), expandFrom = Alignment.Top),
        exit = fadeOut(tween(150, easing = EaseOut)) + shrinkVertically(tween(150, easing = EaseOut), shrinkTowards = Alignment.Top),
    ) {
        val current = lastQuote[0]
        // Collapses each run of whitespace, Unicode separators and U+0085 into one space and drops
        // empty pieces at the ends. For example, "  a\n\n b " becomes "a b". A null array slot
        // gives an empty string.
        val text = remember(current) {
            (lastQuote[0] ?: "").split(Regex("[\\s\\p{Z}\\u0085]+")).filter { it.isNotEmpty() }.joinToString(" ")
        }
        val coordinates = LocalCrystal.current
        Row(
            Modifier
                .padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 2.dp)
                .fillMaxWidth()
                .background(LocalMarkdownColors.current.controlFill, RoundedCornerShape(16.dp))
                .padding(start = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Semantics are cleared only on this inner row, so the remove button beside it keeps
            // its own description.
            Row(
                Modifier
                    .weight(1f)
                    .clearAndSetSemantics { contentDescription = "Quote: $text" },
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    IosGlyphs.arrowTurnDownRight,
                    null,
                    Modifier.size(15.3.dp, 12.dp),
                    tint = coordinates.secondary,
                )
                // The weight lets the text take the space left after the icon, ending in an
                // ellipsis after two lines.
                Text(
                    text,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    color = coordinates.secondary,
                    fontSize = 13.sp,
                    modifier = Modifier.weight(1f),
                )
            }
            // 24dp glyph inside a 44×44 tap area.
            PressButton(remove, Modifier.size(44.dp)) {
                // The glyph is centered in the 44dp box passed to PressButton.
                Icon(
                    IosGlyphs.xmarkBadge,
                    L("Remove quote"),
                    Modifier.size(24.dp).align(Alignment.Center),
                    tint = coordinates.secondary,
                )
            }
        }
    }
}

// ── Committed-quote / context rows ──

/** Committed quote row: the quote text above an optional comment, each capped at
 *  three lines, aligned to the end. The ↳ slot is one 14sp line tall so it centers
 *  on the first line of the quote. */
@Composable
fun AskQuoteRow(quote: MacQuote.Quote) {
    val coordinates = LocalCrystal.current
    // Approximates one 14sp line as 1.2 × its font size in dp. The arrow's box gets this height so
    // the arrow lines up with the first text line.
    val bodyLine = with(LocalDensity.current) { 14.sp.toDp() } * 1.2f
    // orEmpty makes a null comment and an empty comment read the same, so both give just "Quote:
    // …".
    val a11y = quote.comment.orEmpty().let { comment ->
        if (comment.isEmpty()) "Quote: ${quote.text}" else "Quote: ${quote.text}, comment: $comment"
    }
    BoxWithConstraints(Modifier.fillMaxWidth().clearAndSetSemantics { contentDescription = a11y }, Alignment.TopEnd) {
        val width = minOf(300.dp, maxWidth - 48.dp) // 300dp cap, less 48dp of insets
        // Subtracts the 20dp arrow slot from the row width. For example, maxWidth 320dp gives
        // width 272dp and textWidth 252dp. For a very narrow parent the result would be negative,
        // so it is clamped to 1dp.
        val textWidth = (width - 12.dp - 8.dp).coerceAtLeast(1.dp)
        Row(verticalAlignment = Alignment.Top) {
            Box(Modifier.width(12.dp + 8.dp).height(bodyLine), Alignment.CenterStart) {
                Icon(IosGlyphs.arrowTurnDownRight, null, Modifier.size(15.3.dp, 12.dp), tint = coordinates.secondary)
            }
            Column(Modifier.widthIn(max = textWidth)) {
                Text(quote.text, overflow = TextOverflow.Ellipsis, color = coordinates.secondary, fontSize = 14.sp, maxLines = 3)
                quote.comment?.takeIf { it.isNotEmpty() }?.let {
                    Spacer(Modifier.height(2.dp))
                    Text(it, overflow = TextOverflow.Ellipsis, color = coordinates.text, fontSize = 14.sp, maxLines = 3)
                }
            }
        }
    }
}

/** One-line context chip: icon, title and detail; tapping opens the detail sheet or the context's URL. */
@Composable
fun AskContextRow(context: AskContext) {
    val coordinates = LocalCrystal.current
    val uriHandler = LocalUriHandler.current
    val sheetShown = remember(context) { mutableStateOf(false) }
    val measurer = rememberTextMeasurer()
    val titleStyle = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium)
    val detailStyle = TextStyle(fontSize = 12.sp)
    // Only channel titles go through L; titles of other kinds are shown as given.
    val title = if (context.kind == AskContext.Kind.CHANNEL) L(context.title) else context.title
    // Empty parts are dropped before joining, so an empty detail leaves no trailing ", ".
    val a11y = listOf(
        if (context.kind == AskContext.Kind.CHANNEL) L("From %@").fill(title) else title,
        context.detail,
    ).filter { it.isNotEmpty() }.joinToString(", ")
    val shape = RoundedCornerShape(8.dp)
    // Only the MESSAGES and OTHER kinds get the 1dp stroke border.
    val bordered = context.kind == AskContext.Kind.MESSAGES || context.kind == AskContext.Kind.OTHER
    BoxWithConstraints(Modifier.fillMaxWidth().height(34.dp), contentAlignment = Alignment.CenterEnd) {
        val hasDetail = context.detail.isNotEmpty()
        val width = minOf(300.dp, maxWidth - 48.dp)
        // The 40dp is 20dp of horizontal padding, the 14dp icon box and the title's 6dp start
        // padding. When the row can open, another 14dp goes to the chevron's 6dp padding and 8dp
        // box. What remains is the room for the title and for the detail with its 6dp gap.
        val available = (width - ((if (context.canOpen) 14 else 0) + 40).dp).coerceAtLeast(0.dp)
        val density = LocalDensity.current
        // The title keeps its natural width where it can; the detail gets at least
        // min(its width, 80dp) and the title gives way beyond that.
        val (titleWidth, detailWidth) = remember(title, context.detail, available, density) {
            val titleNatural = with(density) {
                measurer.measure(title, titleStyle, softWrap = false, maxLines = 1).size.width.toDp()
            }
            val detailNatural = if (hasDetail) {
                with(density) {
                    measurer.measure(context.detail, detailStyle, softWrap = false, maxLines = 1).size.width.toDp()
                }
            } else {
                0.dp
            }
            val detail = if (hasDetail) {
                // The detail gets whatever the title leaves, but never less than min(natural,
                // 80dp), and never more than its natural width. Example with available 200, title
                // 150 and detail 120: 200−150−6 = 44, max(44, 80) = 80, and min(120, 80) = 80.
                minOf(detailNatural, maxOf(available - titleNatural - 6.dp, minOf(detailNatural, 80.dp)))
            } else {
                0.dp
            }
            // The title takes what the detail and its gap leave, clamped between 0 and its natural
            // width. Continuing the example, 200−6−80 = 114, so the title is capped at 114dp. With
            // a 60dp title and a 100dp detail, the detail stays at 100 and the title keeps its 60.
            val titleFit = (available - (if (hasDetail) 6.dp + detail else 0.dp))
                .coerceAtLeast(0.dp)
                .coerceAtMost(titleNatural)
            titleFit to detail
        }
        Row(
            Modifier
                .fillMaxHeight()
                .clip(shape)
                .background(LocalMarkdownColors.current.controlFill)
                .then(if (bordered) Modifier.border(1.dp, coordinates.stroke, shape) else Modifier)
                .clickable(enabled = context.canOpen) {
                    // A context with sections opens the detail sheet. Otherwise a URL is opened if
                    // one is present. Clicks only arrive when canOpen is true.
                    if (context.sections.isNotEmpty()) {
                        sheetShown.value = true
                    } else {
                        context.url?.let { uriHandler.openUri(it) }
                    }
                }
                .clearAndSetSemantics {
                    contentDescription = a11y
                    // The button role is added only when the row reacts to taps.
                    if (context.canOpen) role = Role.Button
                }
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.width(14.dp), Alignment.Center) {
                Icon(contextIcon(context.kind), null, Modifier.size(13.dp), tint = coordinates.secondary)
            }
            // The extra 1dp keeps the cap from falling just short of the width measured above.
            Text(
                title,
                Modifier.padding(start = 6.dp).widthIn(max = titleWidth + 1.dp),
                color = coordinates.text,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = titleStyle,
            )
            if (hasDetail) {
                Text(
                    context.detail,
                    Modifier.padding(start = 6.dp).widthIn(max = detailWidth + 1.dp),
                    color = coordinates.secondary,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = detailStyle,
                )
            }
            if (context.canOpen) {
                Box(Modifier.padding(start = 6.dp).width(8.dp), Alignment.Center) {
                    // Rotating the up chevron 90° clockwise points it toward the end. requiredSize
                    // lets the 14dp glyph draw past its 8dp box without widening the row.
                    Icon(IosGlyphs.chevronUp, null, Modifier.requiredSize(14.dp).rotate(90f), tint = coordinates.secondary)
                }
            }
        }
    }
    // The sheet is composed outside the row's box, and its dismiss lambda clears the flag.
    if (sheetShown.value) ContextDetailSheet(context) { sheetShown.value = false }
}

/** Note card for a context: tapping opens the full note once the body overflows its six lines. */
@Composable
fun AskNoteRow(context: AskContext) {
    val coordinates = LocalCrystal.current
    val sheetShown = remember(context) { mutableStateOf(false) }
    // Starts false and is set from the body's layout result. The card becomes tappable only after
    // a layout in which the body overflowed.
    val canOpen = remember(context) { mutableStateOf(false) }
    // Section texts are separated by a blank line. When there are no sections, or every text is
    // empty, the body shows "No content".
    val body = context.sections.joinToString("\n\n") { it.text }.ifEmpty { "No content" }
    val a11y = L("%@, text: %@").fill(context.title, body)
    val lineHeight = with(LocalDensity.current) { 14.sp.toDp() } * 1.2f
    val shape = RoundedCornerShape(10.dp)
    BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        val width = minOf(300.dp, maxWidth - 48.dp) // 300dp cap, less 48dp of insets
        // Subtracts the 12dp start padding, the 16dp arrow box with its 10dp gap (26dp) and the
        // 12dp end padding.
        val textWidth = (width - 12.dp - 26.dp - 12.dp).coerceAtLeast(1.dp)
        Row(
            Modifier
                .clip(shape)
                .background(coordinates.background)
                .border(1.dp, coordinates.stroke, shape)
                .clickable(enabled = canOpen.value) { sheetShown.value = true }
                .clearAndSetSemantics {
                    contentDescription = a11y
                    if (canOpen.value) role = Role.Button
                }
                .padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // ↳ centered on the first line.
            Box(Modifier.width(16.dp).height(lineHeight), Alignment.CenterStart) {
                Icon(IosGlyphs.arrowTurnDownRight, null, Modifier.size(15.3.dp, 12.dp), tint = coordinates.secondary)
            }
            // IntrinsicSize.Max sizes the column to its widest child, and widthIn still caps that
            // at textWidth. A short note therefore gives a narrow card.
            Column(
                Modifier
                    .padding(start = 10.dp)
                    .widthIn(max = textWidth)
                    .width(IntrinsicSize.Max),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // fill = false lets a long title shrink and ellipsize so the badge keeps its
                    // space, without stretching a short title.
                    Text(context.title, overflow = TextOverflow.Ellipsis, color = coordinates.text, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
                    Text(
                        L("text"),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        color = coordinates.secondary,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(LocalMarkdownColors.current.controlFill)
                            .border(1.dp, coordinates.stroke, RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp),
                    )
                }
                Spacer(Modifier.height(4.dp))
                // hasVisualOverflow is true when the body needs more than six lines. This turns on
                // the click and the button role on the next composition.
                Text(body, overflow = TextOverflow.Ellipsis, color = coordinates.secondary, fontSize = 14.sp, maxLines = 6, onTextLayout = { canOpen.value = it.hasVisualOverflow })
            }
        }
    }
    // Same pattern as the context chip: the sheet shows while the flag is set, and its dismiss
    // lambda clears it.
    if (sheetShown.value) ContextDetailSheet(context) { sheetShown.value = false }
}
