package com.mireto.companion.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.mireto.companion.theme.LocalCrystal

/** A menu row of an [IosMenu]: [title] over [subtitle], with [icon]; a chevron when it opens more. */
@Composable
fun IosMenuAction(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    trailingChevron: Boolean = false,
    onClick: () -> Unit,
) {
    IosMenuItem(title, onClick, icon = icon, subtitle = subtitle, submenu = trailingChevron)
}

/** A footnote inside an [IosMenu]: small secondary text that takes no taps. */
@Composable
fun IosMenuHint(text: String) {
    Text(
        text, color = LocalCrystal.current.secondary, fontSize = 13.sp, lineHeight = 17.sp,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 6.dp),
    )
}

/** Which side of its trigger a [CrystalMenu] opens on. */
enum class MenuPlacement { ABOVE }

/** One choice of a [CrystalMenu]: its [value], [label], and an optional [icon] and [description]. */
data class CrystalMenuOption<T>(
    val value: T,
    val label: String,
    val icon: ImageVector? = null,
    val description: String? = null,
)

/**
 * A pick-one menu behind a compact [trigger] row. Tapping the trigger (unless [disabled]) opens a
 * [width]-wide panel at [placement], with a check mark on the option equal to [selection];
 * choosing an option calls [onSelect] and closes it. [cardShape] gives the panel card corners
 * instead of the round menu ones. [menuLabel] names the trigger for screen readers.
 */
@Composable
fun <T> CrystalMenu(
    options: List<CrystalMenuOption<T>>,
    selection: T,
    onSelect: (T) -> Unit,
    menuLabel: String,
    disabled: Boolean,
    width: Dp,
    placement: MenuPlacement,
    cardShape: Boolean,
    trigger: @Composable RowScope.() -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    val gap = with(LocalDensity.current) { 6.dp.roundToPx() }
    Box {
        Row(
            Modifier
                .clickable(enabled = !disabled, role = Role.Button) { open = true }
                .semantics(mergeDescendants = true) { contentDescription = menuLabel }
                .alpha(if (disabled) 0.35f else 1f)
                .padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = trigger,
        )
        if (open) {
            Popup(
                popupPositionProvider = remember(placement, gap) { MenuAbove(gap) },
                onDismissRequest = { open = false },
                properties = PopupProperties(focusable = true),
            ) {
                MenuPanel(Modifier.width(width), if (cardShape) 14.dp else 24.dp) {
                    for (option in options) {
                        IosMenuItem(
                            option.label,
                            { open = false; onSelect(option.value) },
                            icon = option.icon,
                            subtitle = option.description,
                            checked = option.value == selection,
                        )
                    }
                }
            }
        }
    }
}

/** Places a popup [gap] px above its anchor, start-aligned and kept inside the window. */
private class MenuAbove(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = (if (layoutDirection == LayoutDirection.Ltr) anchorBounds.left else anchorBounds.right - popupContentSize.width)
            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        val y = (anchorBounds.top - gap - popupContentSize.height).coerceAtLeast(0)
        return IntOffset(x, y)
    }
}

/** Spacing values shared by the composer's menus. */
class DesignMetrics(
    /** Gap between a composer chip and the menu it opens, in dp. */
    val composerMenuGap: Int = 6,
)

val LocalDesignMetrics = staticCompositionLocalOf { DesignMetrics() }

/** Places a popup [gap] below its anchor, start-aligned and kept inside the window. */
@Composable
fun menuPositionProvider(gap: Dp): PopupPositionProvider {
    val gapPx = with(LocalDensity.current) { gap.roundToPx() }
    return remember(gapPx) { MenuBelow(gapPx) }
}

private class MenuBelow(private val gap: Int) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val x = (if (layoutDirection == LayoutDirection.Ltr) anchorBounds.left else anchorBounds.right - popupContentSize.width)
            .coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0))
        val y = (anchorBounds.bottom + gap).coerceAtMost((windowSize.height - popupContentSize.height).coerceAtLeast(0))
        return IntOffset(x, y)
    }
}

/** The surface of a dropdown: white (#222 in dark), shadowed, [radius] corners, 8 dp top and bottom. */
@Composable
fun MenuPanel(modifier: Modifier = Modifier, radius: Dp = 24.dp, content: @Composable ColumnScope.() -> Unit) {
    val dark = LocalCrystal.current.background.red < 0.5f
    val shape = RoundedCornerShape(radius)
    Column(
        modifier
            .shadow(
                elevation = 28.dp, shape = shape, clip = false,
                ambientColor = Color.Black.copy(alpha = if (dark) 0.5f else 0.12f),
                spotColor = Color.Black.copy(alpha = if (dark) 0.6f else 0.16f),
            )
            .clip(shape)
            .background(if (dark) Color(0xFF222222) else Color.White)
            .padding(vertical = 8.dp),
        content = content,
    )
}

/** A text row of a [MenuPanel], checked when [selected]. */
@Composable
fun MenuRow(text: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    MenuRow(null, false, text, selected, enabled, onClick)
}

/**
 * A row of a [MenuPanel] led by [icon]: tinted with the label colour when [enabledPaintLogo], else
 * drawn in its own colours.
 */
@Composable
fun MenuRow(
    icon: ImageVector?,
    enabledPaintLogo: Boolean,
    text: String,
    selected: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = LocalCrystal.current
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .semantics { this.selected = selected }
            .heightIn(min = 44.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .alpha(if (enabled) 1f else 0.35f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp), tint = if (enabledPaintLogo) c.text else Color.Unspecified)
            Spacer(Modifier.width(12.dp))
        }
        Text(text, color = c.text, fontSize = 16.sp, maxLines = 1, modifier = Modifier.weight(1f))
        if (selected) Icon(IosGlyphs.checkmark, null, Modifier.size(15.dp), tint = c.text)
    }
}

/** The hairline between groups of a [MenuPanel]. */
@Composable
fun MenuDivider() {
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(LocalCrystal.current.stroke))
}

/** No inset: an overlay-menu row or separator that runs edge to edge. */
val Zero = 0.dp

val OverlayMenuLabelTextSize = 17.sp
val OverlayMenuLabelHorizontalPadding = 20.dp
val OverlayMenuLabelVerticalPadding = 11.dp

/** One row of a Mac chat's overlay menu: [title], [indent] from the leading edge, checked when [selected]. */
class MacChatMenuEntry(
    val indent: Dp,
    val title: String,
    val selected: Boolean,
    val onClick: () -> Unit,
)

/** Draws [entry] as a menu row. */
@Composable
fun OverlayMenuButton(entry: MacChatMenuEntry) {
    IosMenuItem(
        entry.title, entry.onClick, Modifier.padding(start = entry.indent),
        checked = entry.selected, reservesCheck = true,
    )
}

/** A plain menu row with its label in [color], e.g. the destructive red. */
@Composable
fun OverlayMenuButtonText(text: String, color: Color, onClick: () -> Unit) {
    Text(
        text, color = color, fontSize = OverlayMenuLabelTextSize,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = OverlayMenuLabelHorizontalPadding, vertical = OverlayMenuLabelVerticalPadding),
    )
}

/** The hairline between groups of an overlay menu, [inset] from the leading edge. */
@Composable
fun OverlayMenuSeparator(inset: Dp) {
    Box(Modifier.padding(start = inset).fillMaxWidth().padding(vertical = 4.dp).height(1.dp).background(LocalCrystal.current.stroke))
}

private fun Context.night(): Boolean =
    (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

/** The label colour of a menu row for this context's day or night appearance. */
fun Context.localMenuLabelColor(): Color = if (night()) Color(0xFFECECEC) else Color(0xFF18181B)

/** The label colour of a destructive menu row for this context's day or night appearance. */
fun Context.localMenuDestructiveColor(): Color = if (night()) SystemRedDark else SystemRed

/** Puts [text] on the clipboard. */
fun Context.copy(text: String) {
    getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(null, text))
}
