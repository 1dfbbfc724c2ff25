package com.mireto.companion.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.Crystal
import com.mireto.companion.theme.LocalCrystal

/**
 * One line of text; while [shimmer] a lighter band sweeps across it every 1.6 s, the sign that the
 * step it names is still running.
 */
@Composable
fun ShimmerText(
    text: String,
    shimmer: Boolean,
    modifier: Modifier = Modifier,
    color: Color = LocalCrystal.current.text,
    weight: FontWeight = FontWeight.Medium,
    fontSize: TextUnit = 14.sp,
) {
    val style = TextStyle(fontSize = fontSize, fontWeight = weight)
    if (!shimmer) {
        Text(text, modifier, color = color, style = style, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
        return
    }
    // The band runs from before the start to past the end, in px of a 400px-wide sweep.
    val x by rememberInfiniteTransition(label = "shimmer").animateFloat(
        -200f, 600f, infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart), label = "band",
    )
    val dim = color.copy(alpha = color.alpha * 0.45f)
    val brush = Brush.linearGradient(listOf(dim, color, dim), start = Offset(x - 120f, 0f), end = Offset(x + 120f, 0f))
    Text(text, modifier, style = style.copy(brush = brush), maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
}

/** The small chevron at the end of an openable step; it turns down while [expanded]. */
@Composable
fun StepChevron(
    modifier: Modifier = Modifier,
    color: Color = LocalCrystal.current.secondary,
    expanded: Boolean = false,
) {
    val angle by animateFloatAsState(if (expanded) 90f else 0f, tween(200), label = "chevron")
    // The up chevron turned a quarter points right; a further quarter turns it down.
    Icon(IosGlyphs.chevronUp, null, modifier.size(12.dp).rotate(90f + angle), tint = color)
}

/**
 * The status mark of a hub task, [size] across: a check when done, a pulsing dot while running,
 * an amber dot while it waits or needs the user, a red cross when it failed, a square when it
 * stopped, and a ring while queued.
 */
@Composable
fun HubMark(state: String, size: Dp = 12.dp) {
    val c = LocalCrystal.current
    val colors = ios
    val label = when (state) {
        "done", "completed" -> "Done"
        "running" -> "Running"
        "waiting", "needs" -> "Needs you"
        "failed", "error" -> "Failed"
        "stopped" -> "Stopped"
        else -> "Queued"
    }
    Box(Modifier.size(size).semantics { contentDescription = label }, contentAlignment = Alignment.Center) {
        when (state) {
            "done", "completed" -> Icon(IosGlyphs.checkmarkSmallBold, null, Modifier.size(size), tint = colors.green)
            "running" -> {
                val pulse by rememberInfiniteTransition(label = "hubMark").animateFloat(
                    0.4f, 1f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse), label = "pulse",
                )
                Box(Modifier.size(size * 0.6f).alpha(pulse).clip(CircleShape).background(c.blue))
            }
            "waiting", "needs" -> Box(Modifier.size(size * 0.6f).clip(CircleShape).background(colors.amberDot))
            "failed", "error" -> Icon(IosGlyphs.xmark, null, Modifier.size(size), tint = c.red)
            "stopped" -> Box(Modifier.size(size * 0.55f).clip(RoundedCornerShape(2.dp)).background(c.secondary))
            else -> Box(Modifier.size(size * 0.6f).border(1.5.dp, c.secondary, CircleShape))
        }
    }
}

/** An icon button of a message's action row: [icon] at 17 dp in a 32 dp target, read as [label]. */
@Composable
fun ActionGlyph(icon: ImageVector, label: String, onClick: () -> Unit) {
    PressButton(onClick, Modifier.size(32.dp).semantics { contentDescription = label }) {
        Icon(icon, null, Modifier.size(17.dp), tint = LocalCrystal.current.secondary)
    }
}

/**
 * A status line in a list: [text] in secondary, led by a spinner when [spinner], and followed by
 * an [actionLabel] button when [onAction] is given.
 */
@Composable
fun NoteRow(
    text: String,
    spinner: Boolean = false,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val c = LocalCrystal.current
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (spinner) IosSpinner(color = c.secondary)
            Text(text, color = c.secondary, fontSize = 15.sp, lineHeight = 20.sp)
        }
        if (actionLabel != null && onAction != null) {
            PressButton(onAction, Modifier.heightIn(min = 44.dp)) {
                Text(actionLabel, color = c.blue, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * A model of the picker: an optional [glyph], [title] over [detail], and a check when [checked]
 * (a spinner while [loading]). Tapping sends the choice through [onSend] unless disabled.
 */
@Composable
fun ModelOptionRow(
    title: String,
    detail: String?,
    checked: Boolean,
    loading: Boolean,
    enabled: Boolean,
    onSend: () -> Unit,
    glyph: (@Composable () -> Unit)? = null,
) {
    val c = LocalCrystal.current
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (pressed) ios.pressed else Color.Transparent)
            .clickable(interactionSource = source, indication = null, enabled = enabled, role = Role.Button, onClick = onSend)
            .semantics { selected = checked }
            .heightIn(min = 52.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (glyph != null) {
            glyph()
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = c.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!detail.isNullOrEmpty()) {
                Text(detail, color = c.secondary, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
            if (loading) IosSpinner(color = c.secondary)
            else if (checked) Icon(IosGlyphs.checkmark, null, Modifier.size(16.dp), tint = c.text)
        }
    }
}

/**
 * A provider chip of the picker's rail: [icon] and [label] in a capsule, filled while [selected];
 * a dot marks the [current] provider.
 */
@Composable
fun ProviderChip(
    label: String,
    selected: Boolean,
    current: Boolean,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    val c = LocalCrystal.current
    val colors = ios
    Row(
        Modifier
            .height(36.dp)
            .clip(CircleShape)
            .background(if (selected) colors.selectedFill else colors.controlFill)
            .clickable(role = Role.Tab, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(start = 8.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        icon()
        Text(label, color = c.text, fontSize = 14.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
        if (current) Box(Modifier.size(5.dp).clip(CircleShape).background(colors.green))
    }
}

/** Who wrote a message, as the wire spells the role. */
object MessageRole {
    const val User = "user"
    const val Assistant = "assistant"
}

/** A message's text: the user's in a right-aligned bubble, the assistant's as plain text. */
@Composable
fun Bubble(text: String, role: String) {
    val c = LocalCrystal.current
    if (role == MessageRole.User) {
        Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.CenterEnd) {
            Text(
                text, color = c.text, fontSize = 15.sp, lineHeight = 21.sp,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(c.userBubble)
                    .padding(horizontal = 14.dp, vertical = 9.dp),
            )
        }
    } else {
        Text(text, color = c.text, fontSize = 15.sp, lineHeight = 21.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
    }
}

/** [text] in secondary, centred in the space [modifier] gives it. */
@Composable
fun CenterMessage(crystal: Crystal, text: String, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = crystal.secondary, fontSize = 15.sp)
    }
}

/** A small green dot that breathes while something is live. */
@Composable
fun LiveDot(crystal: Crystal) {
    val alpha by rememberInfiniteTransition(label = "live").animateFloat(
        0.35f, 1f, infiniteRepeatable(tween(900, easing = LinearEasing), RepeatMode.Reverse), label = "dot",
    )
    Box(Modifier.size(8.dp).alpha(alpha).clip(CircleShape).background(crystal.green).semantics { contentDescription = "Live" })
}
