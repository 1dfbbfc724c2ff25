package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.DisableSelection
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckBox
import androidx.compose.material.icons.outlined.CheckBoxOutlineBlank
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.MarkdownLayout
import com.mireto.companion.data.MarkdownText
import com.mireto.companion.theme.LocalCrystal
import kotlin.math.ceil

/**
 * Marker text only. Trimming both ends drops the extra line spacing around a single line.
 */
private val trimmed = LineHeightStyle(
    alignment = LineHeightStyle.Alignment.Center,
    trim = LineHeightStyle.Trim.Both,
)

// Draws a list item: the marker (bullet, checkbox or number) beside the item's inline text.
@Composable
internal fun Item(
    item: MarkdownText.Block.Item,
    growing: Boolean,
    style: TextStyle,
) {
    val isBody = MarkdownText.isBody(item.marker)
    val isTask = MarkdownText.Task.isBox(item.marker)
    // This relies on the body and task checks coming first. Any other marker that doesn't end in
    // "." is drawn as a dot.
    val isOrdered = !isBody && !isTask && item.marker.endsWith(".")

    val col = LocalCrystal.current
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()

    // The marker slot widens with an ordered item's number; the first-line indent is stated in sp.
    val markerFont = style.copy(
        lineHeightStyle = trimmed,
    )
    // Rounded up to whole dp so the first-line indent never ends up narrower than the marker. A
    // measured 17.4 becomes 18.
    val markerWidth = ceil(
        when {
            isBody -> 0f
            isTask -> 26f
            // The trailing space is measured too, so the gap after the number sits inside the
            // indent.
            isOrdered -> with(density) { measurer.measure("${item.marker} ", markerFont).size.width.toDp().value }
            else -> 21.333334f
        },
    )
    // Only the first line is indented, to leave room for the marker.
    val style = style.copy(
        textIndent = TextIndent(
            firstLine = with(density) { markerWidth.dp.toSp() },
            restLine = 0.sp,
        ),
    )

    // One line of marker text, measured once per style and density; its height and first
    // baseline place the marker.
    val zero = remember(markerFont, density) { measurer.measure("0", markerFont) }
    val markerHeight = with(density) { zero.size.height.toDp() }
    val itemModifier = Modifier
        .fillMaxWidth()
        .padding(start = MarkdownLayout.itemLeft(item.level).dp)

    // TopStart lays the marker over the first line's indent, not beside the text.
    Box(itemModifier, contentAlignment = Alignment.TopStart) {
        val line = inline(item.text, growing, style)
        LinkedText(line, Modifier.fillMaxWidth(), style, Modifier.replyActions(LocalReplyMenu.current), growing)
        DisableSelection {
            // The marker stays out of text selection.
            when {
                isBody -> Unit // no marker at all
                // Giving the box the height of one marker line centres the icon on the first line.
                isTask -> Box(Modifier.size(18.dp, markerHeight), contentAlignment = Alignment.Center) {
                    // Only this exact marker counts as done. Any other task marker shows an empty
                    // box.
                    val done = item.marker == "\u2611"
                    Icon(
                        imageVector = if (done) Icons.Outlined.CheckBox else Icons.Outlined.CheckBoxOutlineBlank,
                        contentDescription = if (done) "Done" else "Not done",
                        modifier = Modifier.size(18.dp),
                        tint = col.secondary,
                    )
                }
                isOrdered -> Text(text = item.marker, style = markerFont)
                else -> {
                    // A round dot sized and placed from the first line's baseline.
                    val ascent = zero.firstBaseline
                    // Dot diameter is about a third of the ascent plus half a dp, rounded up to
                    // whole pixels. With a 30 px ascent at density 2, (20 + 2) / 2 = 11 px, and
                    // the top is ceil(30 / 2) = 15 px.
                    val size = ceil((ascent * 2 / 3 + density.density) / 2)
                    val top = ceil(ascent / 2)
                    Box(
                        Modifier
                            .padding(start = 1.dp, top = with(density) { top.toDp() })
                            .size(with(density) { size.toDp() })
                            .background(col.text, CircleShape),
                    )
                }
            }
        }
    }
}
