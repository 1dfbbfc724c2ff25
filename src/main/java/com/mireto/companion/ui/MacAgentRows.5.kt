/*
 * Draws one subagent entry as a 32dp tappable row with an icon, a title and an optional status
 * text. SubagentLine picks the icon, status text, tints and spoken description from the entry's
 * error and state. It then passes children tagged "icon", "title" and, when there is status text,
 * "status" to a custom MeasurePolicy that positions them. Tapping clears focus and passes the
 * entry's call to open. When call is null the row cannot be clicked and has no button role.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.GppMaybe
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.SubagentGroup
import com.mireto.companion.theme.LocalCrystal
import org.json.JSONObject

// One subagent entry: status icon, title and status text; tapping it opens the subagent's call.
@Composable
fun SubagentLine(entry: SubagentGroup.Entry, modifier: Modifier = Modifier, open: (JSONObject) -> Unit) {
    val c = LocalCrystal.current
    val clear = LocalFocusManager.current
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val call = entry.call
    // A non-null error overrides state everywhere below: it picks the red cross, shows the error
    // as status, uses the failure title and keeps full opacity even when state is Closed.
    val failedToStart = entry.error != null
    // Starting and Running swap the static icon for a spinner, so the else branch's stopCircle
    // only shows for the other unmatched states.
    val running = !failedToStart && (entry.state == SubagentGroup.State.Starting || entry.state == SubagentGroup.State.Running)
    val idleTint = c.secondary.copy(alpha = c.secondary.alpha * 0.6f)
    // Each branch gives glyph, tint and size; requiredSize lets 11dp or 13dp glyphs keep their
    // size inside the 14dp box measured below.
    val iconInfo = if (failedToStart) Triple(IosGlyphs.xmark, c.red, 11.dp)
        else when (entry.state) {
            SubagentGroup.State.Asking -> Triple(Icons.Outlined.GppMaybe, ios.amber, 13.dp)
            SubagentGroup.State.Done -> Triple(IosGlyphs.checkmarkSemibold, idleTint, 11.dp)
            SubagentGroup.State.Failed -> Triple(Icons.Outlined.ErrorOutline, c.red.copy(alpha = c.red.alpha * 0.8f), 13.dp)
            else -> Triple(IosGlyphs.stopCircle, idleTint, 13.dp)
        }
    val (icon, iconTint, iconSize) = iconInfo
    val labelTint = c.secondary.copy(alpha = c.secondary.alpha * 0.7f)
    // Type arguments are explicit because the text can be null (error, took or the else branch). A
    // null or empty status means no "status" child is emitted.
    val labelInfo = if (failedToStart) Triple<String?, Color, FontWeight>(entry.error, c.secondary, FontWeight.Normal)
        else when (entry.state) {
            SubagentGroup.State.Asking -> Triple(L("Needs approval"), ios.amber, FontWeight.Medium)
            SubagentGroup.State.Done -> Triple(entry.took, labelTint, FontWeight.Normal)
            SubagentGroup.State.Failed -> Triple(L("Failed"), c.red, FontWeight.Normal)
            SubagentGroup.State.Stopped -> Triple("Stopped", labelTint, FontWeight.Normal)
            SubagentGroup.State.Closed -> Triple("Closed", labelTint, FontWeight.Normal)
            else -> Triple(null, labelTint, FontWeight.Normal)
        }
    val (status, statusTint, statusWeight) = labelInfo
    // The spoken description joins only non-null parts with ", ". For example, error "timeout"
    // gives "Couldn't start a subagent, timeout".
    val scope = if (failedToStart) listOfNotNull("Couldn't start a subagent", entry.error).joinToString(", ")
        else listOfNotNull(entry.getText(), entry.state.label, entry.took, entry.reply.takeIf { entry.label.isNotEmpty() }).joinToString(", ")

    // 32dp tall row: icon at the left, title from the text column; the status sits at the
    // right edge, or right after the title when the subagent failed to start.
    Layout(
        content = {
            Box(Modifier.layoutId("icon"), contentAlignment = Alignment.Center) {
                // The spinner is 14dp, the same as the fixed size the measure policy gives the
                // icon slot.
                if (running) ArcSpinner(Modifier.size(14.dp), labelTint)
                else Icon(icon, null, Modifier.requiredSize(iconSize), iconTint)
            }
            Text(
                if (failedToStart) L("Couldn't start a subagent") else entry.getText(),
                Modifier.layoutId("title"),
                color = if (failedToStart) c.red else c.text.copy(alpha = c.text.alpha * 0.85f),
                fontSize = 13.sp,
                fontWeight = if (failedToStart) FontWeight.Medium else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            if (!status.isNullOrEmpty()) {
                // "tnum" turns on equal-width digits, so a changing number keeps its width.
                Text(
                    status,
                    Modifier.layoutId("status"),
                    color = statusTint,
                    fontSize = 12.sp,
                    fontWeight = statusWeight,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                    style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
                )
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
            .alpha(if (entry.state == SubagentGroup.State.Closed && !failedToStart) 0.6f else 1f)
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (pressed && call != null) ios.pressed else Color.Transparent
            )
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = call != null
            ) {
                // Focus is dropped before the call is opened.
                clear.clearFocus()
                // The row is clickable only when call is non-null, so in practice this let always
                // runs open.
                call?.let(open)
            }
            .clearAndSetSemantics {
                // clearAndSetSemantics hides the children's own semantics, so the icon and texts
                // are announced only through this combined description.
                contentDescription = scope
                // The action only exists when there is a call. Returning true reports the click as
                // handled.
                if (call != null) { role = Role.Button; onClick("Shows the subagent's steps") { open(call); true } }
            },
        measurePolicy = remember(failedToStart) {
            object : MeasurePolicy {
                /**
                 * "icon" and "title" are always emitted, so their lookups below use !!, but
                 * "status" may be missing.
                 */
                fun List<Measurable>.byId(id: String) = firstOrNull { it.layoutId == id }

                override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
                    // height(32.dp) and fillMaxWidth make the max constraints the row's actual
                    // size.
                    val width = constraints.maxWidth
                    val height = constraints.maxHeight
                    // The title starts 30dp from the left. The icon spans 8dp to 22dp, which
                    // leaves an 8dp gap before the title.
                    val textColumn = 30.dp.roundToPx()
                    val gap = 8.dp.roundToPx()
                    // The content must end 8dp before the right edge.
                    val end = width - gap
                    val iconPlaceable = measurables.byId("icon")!!.measure(
                        Constraints.fixed(14.dp.roundToPx(), 14.dp.roundToPx())
                    )
                    val statusMeasurable = measurables.byId("status")
                    val titleMeasurable = measurables.byId("title")!!
                    data class Cell(val placeable: Placeable, val x: Int)
                    val cells = if (statusMeasurable == null) {
                        listOf(Cell(titleMeasurable.measure(Constraints(maxWidth = (end - textColumn).coerceAtLeast(0), maxHeight = height)), textColumn))
                    } else if (failedToStart) {
                        // After a failed start, the title is measured first with all the room. The
                        // status then follows 8dp after it. At width 360dp with a 150dp title:
                        // statusX = 8+30+150 = 188, and the status may use up to 352-188 = 164dp,
                        // or 0 if the title fills the row.
                        val title = titleMeasurable.measure(Constraints(maxWidth = (end - textColumn).coerceAtLeast(0), maxHeight = height))
                        val statusX = gap + textColumn + title.width
                        listOf(Cell(title, textColumn), Cell(statusMeasurable.measure(
                            Constraints(maxWidth = (end - statusX).coerceAtLeast(0), maxHeight = height)), statusX))
                    } else {
                        // Normally the status is measured first, capped at half the width, and the
                        // title gets what remains. At 360dp with a 40dp status: the title max is
                        // 352-40-8-30 = 274dp, and the status sits at x = 312dp, flush with end.
                        val status = statusMeasurable.measure(Constraints(maxWidth = width / 2, maxHeight = height))
                        val title = titleMeasurable.measure(
                            Constraints(maxWidth = (end - status.width - gap - textColumn).coerceAtLeast(0), maxHeight = height)
                        )
                        listOf(Cell(title, textColumn), Cell(status, end - status.width))
                    }
                    return layout(width, height) {
                        // Every child is centred vertically. The 14dp icon in 32dp sits 9dp from
                        // the top.
                        iconPlaceable.place(gap, (height - iconPlaceable.height) / 2)
                        for (cell in cells) cell.placeable.place(cell.x, (height - cell.placeable.height) / 2)
                    }
                }
            }
        }
    )
}
