/*
 * Compose rows for the work section of a turn: a tool-chain head, a reasoning row whose content
 * opens in a bottom sheet, a working placeholder, an error line and a notice card. The tool,
 * reasoning and working rows share a 32 dp height and a 20 dp leading slot, so their labels line
 * up. Every row except ThinkingSheet uses clearAndSetSemantics, so a screen reader hears one
 * description instead of the separate icon and text. WorkThinkingRow and ThinkingSheet read the
 * same JSONObject keys, and the caller's `open` callback and the sheet's `close` callback carry
 * control between them.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.OrbState
import com.mireto.companion.remote.TurnBody
import com.mireto.companion.theme.LocalCrystal
import org.json.JSONObject

/** The subordinate lane shared by the tool chain and a work reasoning:
 *  a 1 dp rail at x = 9. */
val workIndent: Dp = 23.dp
/**
 * Drawn in drawBehind, so the rail sits under the row's content. It spans the full height and is 1
 * dp wide, starting at 9 dp; at density 2 that is 18 px to 20 px. Its right edge at 10 dp leaves
 * 13 dp of clear space before content placed at workIndent.
 */
fun Modifier.workRail(color: Color): Modifier = this.drawBehind {
    drawRect(color = color, topLeft = Offset(9.dp.toPx(), 0f), size = Size(1.dp.toPx(), size.height))
}

/** The chain head: a checkmark, the label with the failed count in red,
 *  and the expander chevron. Tapping toggles the steps. */
@Composable
fun ToolRunRow(label: String, failed: Int, open: Boolean, toggle: () -> Unit) {
    val c = LocalCrystal.current
    // Keyed on every input, including the theme, so the styled string is rebuilt only when one of
    // them changes. For label "Ran 3 tools" with failed = 1, the result is "Ran 3 tools · 1
    // failed", and only the suffix is red.
    val text = remember(label, failed, open, c) {
        buildAnnotatedString {
            withStyle(SpanStyle(color = if (open) c.text else c.secondary, fontWeight = FontWeight.Medium)) { append(label) }
            if (failed > 0) withStyle(SpanStyle(color = c.red)) { append(" · $failed failed") }
        }
    }
    val toggleHint = if (open) "Hides the steps" else "Shows the steps"
    val interaction = remember { MutableInteractionSource() }
    // The clickable gets its own interaction source and a null indication, so tapping shows no
    // ripple.
    Row(
        Modifier.fillMaxWidth().height(32.dp)
            .clickable(interaction, null, onClick = toggle)
            .clearAndSetSemantics {
                // This yields, for example, "Ran 3 tools, 1 failed". A zero or negative count
                // leaves just the label.
                contentDescription = if (failed > 0) "$label, $failed failed" else label
                stateDescription = if (open) "Expanded" else "Collapsed"
                role = Role.Button
                // The accessibility action carries the open or close hint as its label, runs the
                // same toggle as a tap, and returns true to report that it was handled.
                onClick(toggleHint) { toggle(); true }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(20.dp), contentAlignment = Alignment.Center) {
            Icon(IosGlyphs.checkmarkSmallBold, null, Modifier.requiredSize(12.dp), tint = c.secondary)
        }
        Spacer(Modifier.width(6.dp))
        // A single line with no wrapping and an ellipsis keeps a long label from growing the fixed
        // 32 dp row.
        Text(
            text, Modifier.weight(1f),
            fontSize = 14.sp, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
        )
        StepChevron(Modifier.padding(start = 6.dp), expanded = open)
    }
}

/** A work-block reasoning: the orb and its label, shimmering while it runs.
 *  Tappable only when there is content to open. */
@Composable
fun WorkThinkingRow(part: JSONObject, live: Boolean, open: (JSONObject) -> Unit) {
    val c = LocalCrystal.current
    val focus = LocalFocusManager.current
    // org.json's optString returns an empty string for a missing key. A part without a status
    // therefore counts as not running, as does any status other than "running".
    val status = part.optString("thinkingStatus")
    val running = status == "running"
    val label = TurnBody.thinkingLabel(part)
    // This flag gates both the tap (enabled) and the button role and action in the semantics. An
    // empty reasoning is neither tappable nor announced as a button.
    val hasContent = part.optString("thinkingContent").isNotEmpty()
    val interaction = remember { MutableInteractionSource() }
    Row(
        Modifier.fillMaxWidth().height(32.dp)
            .clickable(interaction, null, enabled = hasContent, onClick = {
                focus.clearFocus()
                open(part)
            })
            .clearAndSetSemantics {
                contentDescription = label
                if (hasContent) {
                    role = Role.Button
                    // This repeats the tap path. Focus is cleared before `open` runs, so a focused
                    // field lets go before the sheet appears.
                    onClick {
                        focus.clearFocus()
                        open(part)
                        true
                    }
                }
            },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(20.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
            // The orb and the shimmer both animate only when the part is running and the turn is
            // live. A running part in a turn that is not live stays still.
            ThinkingOrb(OrbState.Solving, running && live, Modifier.requiredSize(20.dp), !running)
        }
        Spacer(Modifier.width(8.dp))
        ShimmerText(
            label, shimmer = running && live, weight = FontWeight.Normal,
            color = c.secondary, modifier = Modifier.weight(1f),
        )
        if (hasContent) StepChevron(Modifier.padding(start = 8.dp))
    }
}

/** A reasoning's content in a pull-up sheet: the label as heading beside the
 *  close button, over the selectable, scrolling content. */
@Composable
fun ThinkingSheet(part: JSONObject, close: () -> Unit) {
    val c = LocalCrystal.current
    val titleLine = 20.33.sp
    // An empty dragHandle lambda replaces the default handle with nothing, which leaves the close
    // button as the visible control.
    ModalBottomSheet(
        onDismissRequest = close, sheetState = rememberModalBottomSheetState(), containerColor = ios.menu,
        dragHandle = {},
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 2.dp, end = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The title stops at two lines. With a 20.33 sp line height, that caps it at about 41
            // sp of height before the ellipsis.
            Text(
                TurnBody.thinkingLabel(part), Modifier.weight(1f).padding(top = 10.dp, end = 8.dp)
                    .semantics { heading() },
                color = c.text, fontSize = 17.sp, lineHeight = titleLine, fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
            )
            SheetClose(onClick = close)
        }
        // verticalScroll comes before padding, so the padding lies inside the scrolling content.
        // The 28 dp bottom gap shows only once the end is reached.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = 28.dp)) {
            // The selection container lets the user select and copy the reasoning text.
            SelectionContainer {
                Text(part.optString("thinkingContent"), color = c.secondary, fontSize = 15.sp, lineHeight = 21.9.sp)
            }
        }
    }
}

/** The working placeholder: a breathing orb beside the shimmering label. */
@Composable
fun WorkingRow(label: String) {
    Row(
        Modifier.fillMaxWidth().height(32.dp).clearAndSetSemantics { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.width(20.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
            // The orb always animates here. The row has no click handler and no state, only a
            // label.
            ThinkingOrb(OrbState.Breathing, true, Modifier.requiredSize(20.dp))
        }
        Spacer(Modifier.width(7.dp))
        ShimmerText(label, shimmer = true, fontSize = 16.sp, weight = FontWeight.Normal, modifier = Modifier.weight(1f))
    }
}

/** A failed turn: an error glyph in red beside the message. */
@Composable
fun MacErrorRow(text: String) {
    val c = LocalCrystal.current
    // heightIn lets a long message wrap over several lines while the row keeps a 20 dp minimum.
    // Top alignment keeps the icon at the first line.
    Row(Modifier.fillMaxWidth().heightIn(min = 20.dp), verticalAlignment = Alignment.Top) {
        // The 2 dp top padding roughly centers the 16 dp icon on the first 19.7 sp line, since
        // (19.7 − 16) / 2 ≈ 1.85.
        Icon(Icons.Outlined.ErrorOutline, null, Modifier.padding(top = 2.dp).size(16.dp), tint = c.red)
        Spacer(Modifier.width(6.dp))
        Text(text, Modifier.weight(1f), color = c.text, fontSize = 14.sp, lineHeight = 19.7.sp)
    }
}

/** Inline system notice: a centered glyph, title and text on the control
 *  fill, 12 dp radius, padding 20. */
@Composable
fun NoticeRow(notice: TurnBody.Notice) {
    val c = LocalCrystal.current
    // clip comes before background, so the fill takes the 12 dp corners. padding comes after
    // background, so the fill extends under the 20 dp inset. A screen reader hears "Title. Text"
    // as one phrase.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(ios.controlFill).padding(20.dp)
            .clearAndSetSemantics { contentDescription = "${notice.title}. ${notice.text}" },
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.height(26.dp), contentAlignment = Alignment.Center) {
            // The star flag picks between the two glyphs. When it is false, the auto-mirrored
            // logout icon is shown, which flips in right-to-left layouts.
            Icon(
                if (notice.star) Icons.Outlined.StarOutline else Icons.AutoMirrored.Outlined.Logout,
                null, Modifier.requiredSize(26.dp), tint = c.secondary,
            )
        }
        Text(notice.title, Modifier.fillMaxWidth().padding(top = 10.dp), color = c.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Text(notice.text, Modifier.fillMaxWidth().padding(top = 4.dp), color = c.secondary, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}
