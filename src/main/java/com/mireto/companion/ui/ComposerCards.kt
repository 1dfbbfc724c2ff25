package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal
import kotlin.math.roundToInt

/**
 * A composer-embedded card's mount slot. The last non-null value is held so the
 * card keeps its content during the exit animation, when the caller's value is
 * already null. The card's own fill is the docked surface — no wrapper chrome.
 */
@Composable
fun <T : Any?> ComposerSlot(
    value: T?,
    content: @Composable (T) -> Unit
) {
    // A remembered plain array, not state, so storing the value does not trigger another
    // recomposition. It is never cleared, so after the value turns null it still holds the last
    // non-null value for the exit animation.
    val held = remember { arrayOfNulls<Any>(1) }
    if (value != null) {
        held[0] = value
    }
    AnimatedVisibility(
        value != null,
        enter = fadeIn(tween(200, easing = EaseOut)) +
            expandVertically(tween(200, easing = EaseOut), Alignment.Top),
        exit = fadeOut(tween(200, easing = EaseOut)) +
            shrinkVertically(tween(200, easing = EaseOut), Alignment.Top),
    ) {
        // The array is typed Any, so the cast is unchecked. The early return covers the case where
        // no non-null value has been held yet.
        @Suppress("UNCHECKED_CAST")
        val v = held[0] as T? ?: return@AnimatedVisibility
        content(v)
    }
}

/**
 * Conditionally-shown region that collapses (zero height) when stowed instead of
 * keeping its space reserved. It cross-fades in and out; while stowed its
 * semantics are cleared, and clipToBounds keeps the content inside the
 * shrinking region.
 */
@Composable
fun FindStow(stowed: Boolean, tag: String = "findStow", content: @Composable () -> Unit) {
    val alpha by animateFloatAsState(
        if (stowed) 0f else 1f,
        tween(200, easing = EaseOut),
        label = tag,
    )
    // Because clipToBounds comes before the height-scaling layout, content taller than the
    // shrinking height is cut off instead of drawing over its neighbours.
    Box(
        Modifier
            .testTag(tag)
            .then(if (stowed) Modifier.clearAndSetSemantics {} else Modifier)
            .clipToBounds()
            // Zero space when stowed (not just invisible): the reported height
            // scales with the fade alpha.
            .graphicsLayer { this.alpha = alpha }
            .layout { measurable, constraints ->
                val p = measurable.measure(constraints.copy(minHeight = 0))
                // The reported height follows the fade. For example, 40px of content at alpha 0.5
                // reports 20px, and at alpha 0 it reports 0, so the space collapses along with the
                // fade.
                val h = (p.height * alpha).roundToInt()
                // At zero height the content is not placed at all, so it is neither drawn nor
                // hit-tested while stowed.
                layout(p.width, h) { if (h > 0) p.place(0, 0) }
            },
        contentAlignment = Alignment.TopStart,
    ) { content() }
}

/**
 * Edit-mode banner: a pencil icon, the title and note (side by side on one line,
 * or stacked when [stacked]), and a Cancel pill centered inside a 44dp press
 * target. [edge] is taken off the horizontal padding.
 */
@Composable
fun EditingBanner(
    cancel: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Editing message",
    note: String = "\u00b7 the reply is redone",
    stacked: Boolean = false,
    edge: Dp = 0.dp,
) {
    val t = LocalCrystal.current
    // One caption style is shared by the title, the note and the Cancel text, so changing it
    // changes all three.
    val caption = TextStyle(
        fontSize = 13.sp,
        letterSpacing = smallTextTracking,
        lineHeight = 15.67.sp,
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Proportional, LineHeightStyle.Trim.None),
    )
    Row(
        modifier
            .fillMaxWidth()
            .testTag("editingBanner")
            .padding(
                start = 20.dp - edge, top = if (stacked) 4.dp else 0.dp,
                end = 12.dp - edge, bottom = if (stacked) 4.dp else 0.dp,
            ),
        Arrangement.Start, Alignment.CenterVertically,
    ) {
        Icon(IosGlyphs.pencil, null, Modifier.size(14.dp).testTag("editingIcon"), tint = t.secondary)
        Spacer(Modifier.width(8.dp))
        if (stacked) {
            // Title over note, both ellipsized.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp), horizontalAlignment = Alignment.Start) {
                Text(title, color = t.text, style = caption, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // When stacked, the note may take two lines before it ellipsizes. The title still
                // gets one line.
                Text(note, color = t.secondary, style = caption, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        } else {
            // Title, then the note taking the remaining width.
            Text(title, color = t.text, style = caption, fontWeight = FontWeight.Medium, maxLines = 1, softWrap = false)
            Spacer(Modifier.width(8.dp))
            Text(note, color = t.secondary, style = caption, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.width(12.dp))
        // The 44dp-high press target holds the smaller Cancel pill.
        val cancelLabel = L("Cancel editing")
        // The press target carries the only label. The pill's text clears its own semantics so the
        // label is announced once.
        PressButton(cancel, Modifier.height(44.dp).semantics(mergeDescendants = false) { contentDescription = cancelLabel }.testTag("cancelEditing")) {
            Box(
                Modifier
                    .height(30.dp)
                    .widthIn(min = 52.dp)
                    .clip(CircleShape)
                    .background(t.raised)
                    .testTag("cancelPill")
                    .padding(horizontal = 12.dp),
                Alignment.Center,
            ) { Text(L("Cancel"), color = t.text, style = caption, fontWeight = FontWeight.Medium, maxLines = 1, softWrap = false, modifier = Modifier.clearAndSetSemantics {}) }
        }
    }
}

/**
 * Flagged-content card: a full-width rounded amber-tinted card with a warning
 * icon and the message (bold lead, then the rest), plus two pill actions —
 * Remove (outlined) and Switch model (solid).
 */
@Composable
fun FlaggedCard(
    words: FlaggedWords,
    remove: () -> Unit,
    switchModel: () -> Unit,
) {
    val t = LocalCrystal.current
    val pillStyle = TextStyle(fontSize = 14.sp, lineHeight = 17.sp, letterSpacing = smallTextTracking, fontWeight = FontWeight.SemiBold)
    // The first padding sits outside the clip and the amber fill, so it acts as a margin. The
    // second padding insets the content within the card.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, bottom = 8.dp)
            .testTag("flaggedCard")
            .clip(RoundedCornerShape(18.dp))
            .background(ios.amberFill)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Icon(IosGlyphs.ExclamationmarkTriangle, null, Modifier.size(20.dp), tint = ios.amber)
            Text(
                // Body text at 14/19.7.
                buildAnnotatedString { withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append(words.lead) }; append(words.rest) },
                color = t.text, modifier = Modifier.weight(1f).testTag("flaggedMessage"),
                fontSize = 14.sp, letterSpacing = smallTextTracking, lineHeight = 19.7.sp,
                style = LocalTextStyle.current.copy(lineHeightStyle = spacingBelow),
            )
        }
        // A 30dp start inset equals the 20dp icon plus 10dp spacing, so the pills line up with the
        // message text instead of the icon.
        Row(Modifier.padding(start = 30.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Outlined neutral pill.
            PressButton(remove, Modifier.height(44.dp).semantics(mergeDescendants = false) { contentDescription = words.remove }.testTag("removeFlagged")) {
                // fillMaxHeight makes this pill fill the 44dp press target. The Cancel pill in the
                // editing banner is a fixed 30dp inside its target.
                Box(Modifier.fillMaxHeight().clip(CircleShape).background(t.card).border(1.dp, t.stroke, CircleShape).padding(horizontal = 16.dp), Alignment.Center) { Text(words.remove, color = t.text, style = pillStyle, maxLines = 1, softWrap = false, modifier = Modifier.clearAndSetSemantics {}) }
            }
            // Primary (solid) pill.
            val switchLabel = L("Switch model")
            PressButton(switchModel, Modifier.height(44.dp).semantics(mergeDescendants = false) { contentDescription = switchLabel }.testTag("switchModel")) {
                Box(Modifier.fillMaxHeight().clip(CircleShape).background(t.primary).padding(horizontal = 16.dp), Alignment.Center) { Text(switchLabel, color = t.onPrimary, style = pillStyle, maxLines = 1, softWrap = false, modifier = Modifier.clearAndSetSemantics {}) }
            }
        }
    }
}
