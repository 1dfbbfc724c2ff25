/*
 * Draws the avatar sheet's tabs as a rounded track with a highlighted pill that slides and resizes
 * as the selection changes. The selected ordinal is animated as a float. A custom Layout sizes
 * each label slot from its intrinsic width and places the pill by interpolating between
 * neighbouring slots. Child 0 is the pill and the rest are tabs in enum order, so tab index equals
 * measurable index minus one. onSelect only reports a tap, and the pill moves once the caller
 * passes the new tab back in.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.AvatarSheet
import com.mireto.companion.theme.LocalCrystal
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

// Segmented tab selector: a sliding indicator drawn behind the tab labels.
@Composable
internal fun SheetTabs(tab: AvatarSheet.Tab, modifier: Modifier, onSelect: (AvatarSheet.Tab) -> Unit) {
    val theme = LocalCrystal.current
    // Dark mode is inferred from the background's red channel and only picks the pill colour.
    val dark = theme.background.red < 0.5f
    val tabs = AvatarSheet.Tab.entries
    // Animating the ordinal means that going from tab 0 to tab 2 passes through 1.0, so the pill
    // sweeps over the middle tab.
    val selected by animateFloatAsState(tab.ordinal.toFloat(), spring(dampingRatio = 0.85f, stiffness = 400f), label = "tab")
    val trackPad = with(LocalDensity.current) { 2.dp.roundToPx() }
    val labelPad = with(LocalDensity.current) { 12.dp.roundToPx() }
    Layout(
        modifier = modifier.height(34.dp).clip(RoundedCornerShape(9.dp)).background(ios.controlFill),
        content = {
            Box(
                Modifier.shadow(1.dp, RoundedCornerShape(7.dp)).clip(RoundedCornerShape(7.dp))
                    .background(if (dark) Color(0xFF3A3A3C) else Color.White),
            )
            tabs.forEach { item ->
                Box(
                    Modifier
                        .selectable(selected = item == tab, role = Role.Tab, onClick = { onSelect(item) })
                        .testTag("avatarSheetTab:${item.title}"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        item.title,
                        color = if (item == tab) theme.text else theme.secondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        },
    ) { measurables, constraints ->
        val width = constraints.maxWidth
        val height = constraints.maxHeight
        // This is the usable width inside the 2dp inset on each side, clamped so a tiny track
        // never goes negative.
        val inner = (width - trackPad * 2).coerceAtLeast(0)
        // Each tab wants its label width plus padding; spare room is shared evenly,
        // otherwise all widths shrink proportionally.
        val intrinsic = measurables.drop(1).map { it.maxIntrinsicWidth(height) + labelPad * 2 }
        // Clamping to 1 keeps the proportional branch from dividing by zero.
        val total = intrinsic.sum().coerceAtLeast(1)
        val widths =
            if (total <= inner) {
                // Integer division, e.g. inner 300 and slots [80,90,100] (total 270) gives extra
                // 10 and widths [90,100,110]; any remainder pixels stay empty at the right.
                val extra = (inner - total) / intrinsic.size
                intrinsic.map { it + extra }
            } else {
                // E.g. inner 200 and total 270 give [59,66,74], so rounding down can leave a pixel
                // or two unused.
                intrinsic.map { it * inner / total }
            }
        // Yields one more entry than widths, starting at trackPad, e.g. [2,92,192,302] for widths
        // [90,100,110].
        val offsets = widths.runningFold(trackPad) { a, b -> a + b }
        val tabPlaceables =
            measurables.drop(1).mapIndexed { index, measurable ->
                measurable.measure(Constraints.fixed(widths[index].coerceAtLeast(0), (height - trackPad * 2).coerceAtLeast(0)))
            }
        // The indicator interpolates position and width between the two tabs around the animated index.
        val left = selected.toInt().coerceIn(0, widths.lastIndex)
        val right = (left + 1).coerceAtMost(widths.lastIndex)
        // With selected 1.25, left is 1, right is 2 and fraction is 0.25, giving offset
        // 92+100×0.25=117 and width 100+10×0.25=102.5. On the last tab, right equals left, so the
        // fraction changes nothing.
        val fraction = selected - left
        val indicatorOffset = offsets[left] + (offsets[right] - offsets[left]) * fraction
        val indicatorWidth = widths[left] + (widths[right] - widths[left]) * fraction
        val indicator = measurables[0].measure(Constraints.fixed(indicatorWidth.roundToInt().coerceAtLeast(0), (height - trackPad * 2).coerceAtLeast(0)))
        layout(width, height) {
            // The pill is placed before the labels so it draws beneath them.
            indicator.place(indicatorOffset.roundToInt(), trackPad)
            tabPlaceables.forEachIndexed { index, placeable -> placeable.place(offsets[index], trackPad) }
        }
    }
}
