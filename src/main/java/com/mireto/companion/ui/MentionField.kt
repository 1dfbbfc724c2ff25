/*
 * Renders mention markup as chips, both in read-only text and over an editable composer, and shows
 * the mention picker menu. For read-only text, mentionText turns each parsed mention into an
 * inline placeholder whose Canvas draws a rounded chip, a symbol icon and an ellipsized title. For
 * editing, rememberMentionChips fills a MentionChips holder with sizing, color and a span style.
 * Chips then paints backgrounds and icons behind the field from the holder's last text layout, and
 * only while that layout's text equals the holder's shown text. MentionMenu places the picker rows
 * in one popup above its anchor, with a second non-touchable popup that draws the matching shadow.
 */
package com.mireto.companion.ui

import android.graphics.Paint
import android.view.WindowManager
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.automirrored.outlined.LibraryBooks
import androidx.compose.material.icons.outlined.AccountTree
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Extension
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Handyman
import androidx.compose.material.icons.outlined.KeyboardCommandKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.ResolvedTextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.mireto.companion.remote.MacService
import com.mireto.companion.remote.Mention
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// Shadow-only window: never focused, lets touches through and may extend past the screen edges.
private val ShadowWindow = PopupProperties(
    flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
    dismissOnBackPress = false,
    dismissOnClickOutside = false,
    excludeFromSystemGesture = false,
)

/**
 * Chip titles use 13/16 of the body size, so 16sp text gets 13sp titles; the read-only path and
 * the editor path both measure with this style, which keeps their title widths the same.
 */
private fun chipStyle(size: TextUnit) = TextStyle(
    fontSize = size * 13 / 16,
    fontWeight = FontWeight.SemiBold,
)

/**
 * The when has no else branch, so it must cover every Symbol; a new symbol needs a branch here,
 * and the read-only chips, editor chips and menu rows all pick it up from this one mapping.
 */
fun symbolIcon(symbol: Mention.Symbol): ImageVector = when (symbol) {
    Mention.Symbol.BOOKS -> Icons.AutoMirrored.Outlined.LibraryBooks
    Mention.Symbol.WAND -> Icons.Outlined.AutoFixHigh
    Mention.Symbol.SPARKLES -> Icons.Outlined.AutoAwesome
    Mention.Symbol.WORKFLOW -> Icons.Outlined.AccountTree
    Mention.Symbol.SERVER -> Icons.Outlined.Dns
    Mention.Symbol.APP -> Icons.Outlined.CropSquare
    Mention.Symbol.TOOL -> Icons.Outlined.Handyman
    Mention.Symbol.COMMAND -> Icons.Outlined.KeyboardCommandKey
    Mention.Symbol.FOLDER -> Icons.Outlined.Folder
    Mention.Symbol.DOC -> Icons.AutoMirrored.Outlined.InsertDriveFile
    Mention.Symbol.PLUGIN -> Icons.Outlined.Extension
    Mention.Symbol.AT -> Icons.Outlined.AlternateEmail
}

// Turns mention markup into text with inline chips; plain text is passed through untouched.
@Composable
fun mentionText(raw: String, style: TextStyle): MathText {
    // Text without the "[[{" marker is never parsed and yields null; the result is cached per raw
    // string.
    val pieces = remember(raw) { if (raw.contains("[[{")) Mention.pieces(raw) else null }
    // A parse that produced only Text pieces falls through to the plain AnnotatedString at the
    // end.
    if (pieces != null && pieces.any { it is Mention.Piece.Mentioned }) {
        val density = LocalDensity.current
        // An unspecified style color falls back to the theme text color, and an unspecified size
        // falls back to 16sp.
        val color = style.color.takeIf { it != Color.Unspecified } ?: LocalCrystal.current.text
        val size = if (style.fontSize == TextUnit.Unspecified) 16.sp else style.fontSize
        val measurer = rememberTextMeasurer()
        return remember(pieces, color, size, density) {
            val px = with(density) { size.toPx() }
            val room = ChipRoom(px, density.density)
            // Android font metrics at the same pixel size give the platform line ascent and
            // descent; mathRoom combines them with the chip's ascent and descent into the
            // placeholder alignment, the placeholder height in pixels and the chip's top offset
            // inside it.
            val metrics = Paint().apply { textSize = px }.fontMetricsInt
            val ascent = room.ascent.roundToInt()
            val descent = room.descent.roundToInt()
            val (align, height, top) = mathRoom(ascent, descent, metrics.ascent, metrics.descent)
            val inline = HashMap<String, InlineTextContent>()
            val placeholders = ArrayList<AnnotatedString.Range<Placeholder>>()
            val text = buildAnnotatedString {
                pieces.forEachIndexed { i, piece ->
                    when (piece) {
                        is Mention.Piece.Text -> append(piece.text)
                        is Mention.Piece.Mentioned -> {
                            val title = piece.mention.title
                            val titleStyle = chipStyle(size).copy(color = color)
                            // The title is measured on one line and ellipsized at room.most
                            // pixels, so a long title is cut off instead of widening the chip
                            // without limit.
                            val titleLayout = measurer.measure(
                                title,
                                titleStyle,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                                constraints = Constraints(maxWidth = room.most.toInt()),
                                density = density,
                            )
                            // With padding 6, icon 14, gap 4 and a 50.3px title, the width is
                            // ceil(80.3) = 81px; rounding up keeps the ellipsized title from being
                            // clipped.
                            val width = ceil(
                                room.padding + room.icon + room.gap + titleLayout.size.width + room.padding
                            )
                            // Placeholder sizes are TextUnits, so pixels are turned into em by
                            // dividing by the font's pixel size; for example, 81px at a 42px font
                            // gives about 1.93em.
                            val placeholder = Placeholder((width / px).em, (height / px).em, align)
                            // The piece index keeps ids unique, so two mentions with the same
                            // title still get separate inline content.
                            val id = "mention$i"
                            val start = length
                            // The title is the alternate text occupying the placeholder's range in
                            // the string.
                            appendInlineContent(id, piece.mention.title)
                            // The range runs from the length before the append to the length after
                            // it, so it covers exactly the inserted alternate text.
                            placeholders.add(AnnotatedString.Range(placeholder, start, length))
                            inline[id] = InlineTextContent(placeholder) {
                                val painter = rememberVectorPainter(symbolIcon(piece.mention.symbol))
                                // The chip is drawn at chipTop with height ascent + descent, which
                                // can differ from the placeholder height that mathRoom chose.
                                Canvas(Modifier.fillMaxSize()) {
                                    val chipTop = top.toFloat()
                                    val chipHeight = (ascent + descent).toFloat()
                                    drawRoundRect(
                                        color = color.copy(alpha = 0.1f),
                                        topLeft = Offset(0f, chipTop),
                                        size = Size(width, chipHeight),
                                        cornerRadius = CornerRadius(room.radius),
                                    )
                                    // The icon is centred vertically inside the chip and inset by
                                    // the horizontal padding.
                                    translate(room.padding, chipTop + (chipHeight - room.icon) / 2) {
                                        with(painter) {
                                            draw(
                                                Size(room.icon, room.icon),
                                                colorFilter = ColorFilter.tint(color.copy(alpha = 0.72f)),
                                            )
                                        }
                                    }
                                    // The title is shifted so that its first baseline lands on
                                    // chipTop + room.titleBaseline.
                                    drawText(
                                        titleLayout,
                                        topLeft = Offset(
                                            room.padding + room.icon + room.gap,
                                            chipTop + room.titleBaseline - titleLayout.firstBaseline,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
            MathText(text, inline, placeholders)
        }
    }
    // Plain path: raw is wrapped unchanged, with no inline content.
    return MathText(AnnotatedString(raw))
}

// Reports the measured height to the chips so the caret stays in view, then scrolls when there is overflow.
fun Modifier.composerScroll(
    scroll: ScrollState,
    chips: MentionChips,
    value: TextFieldValue,
    top: Dp,
    bottom: Dp,
): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // This layout sits outside verticalScroll, so the height passed to follow is the bounded
    // viewport height, not the full content height. The insets are converted to pixels on every
    // measure pass.
    chips.follow(value, scroll, placeable.height, top.toPx(), bottom.toPx())
    layout(placeable.width, placeable.height) { placeable.place(0, 0) }
}.verticalScroll(scroll, enabled = scroll.maxValue > 0)

/**
 * The holder is created once, while room and color are reassigned on every composition. The visual
 * is rebuilt only when the size, density or color changes.
 */
@Composable
fun rememberMentionChips(size: TextUnit, color: Color): MentionChips {
    val chips = remember { MentionChips() }
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    // Room depends only on the font's pixel size and density, so it is rebuilt only when either
    // one changes.
    val room = remember(size, density) { ChipRoom(with(density) { size.toPx() }, density.density) }
    chips.room = room
    chips.color = color
    chips.visual = remember(size, density, color) {
        val style = chipStyle(size)
        val cap = room.most
        // BaselineShift is a fraction of the span's ascent; with an ascent of 20, a titleBaseline
        // of 16 and a titleAscent of 10 the multiplier is 0.4, which raises the title by 4px.
        val lift = (room.ascent - room.titleBaseline) / room.titleAscent
        MentionVisual(
            SpanStyle(
                fontSize = style.fontSize,
                fontWeight = style.fontWeight,
                baselineShift = BaselineShift(lift),
            ),
        ) { title ->
            MentionText.label(title) { text ->
                textMeasurer.measure(
                    text,
                    style,
                    softWrap = false,
                    maxLines = 1,
                    density = density,
                ).size.width <= cap
            }
        }
    }
    // The fit test accepts a candidate label when its single-line width at chip style is at most
    // room.most, the same cap the read-only chips ellipsize at.
    return chips
}

@Composable
fun MentionChips.Chips(
    raw: String,
    inner: @Composable () -> Unit,
) {
    // Only distinct symbols are kept, so each icon painter is created once however many chips
    // share it.
    val symbols = remember(raw) { MentionText.chips(raw).map { it.mention.symbol }.distinct() }
    // key(symbol) ties each remembered painter to its symbol, so it stays matched when the set of
    // symbols changes order or size.
    val painters = symbols.associateWith { symbol -> key(symbol) { rememberVectorPainter(symbolIcon(symbol)) } }
    val r = room
    val background = color.copy(alpha = 0.10f)
    val iconTint = ColorFilter.tint(color.copy(alpha = 0.72f))

    Box(
        Modifier.drawBehind {
            // Nothing is drawn until both a text layout and a shown visual exist.
            val layout = this@Chips.layout ?: return@drawBehind
            val visual = this@Chips.visual.shown ?: return@drawBehind
            // Chips are skipped when the layout is more than one pixel taller than this box, so
            // they are painted only when the whole text fits the drawing area.
            if (layout.size.height > size.height + 1) return@drawBehind
            // A layout whose text differs from the visual's text is stale; its offsets would not
            // match the chip ranges, so drawing is skipped.
            if (layout.layoutInput.text.text != visual.text) return@drawBehind
            // starts and ends run parallel to chips by index and hold character offsets into
            // visual.text.
            visual.chips.forEachIndexed { i, chip ->
                val start = visual.starts[i]
                val end = visual.ends[i]
                // An empty or inverted range has no character box to measure.
                if (end <= start) return@forEachIndexed
                val first = layout.getLineForOffset(start)
                val last = layout.getLineForOffset(end - 1)
                // A chip whose text wraps onto a second line gets no background.
                if (last != first) return@forEachIndexed
                val from = layout.getBoundingBox(start)
                val to = layout.getBoundingBox(end - 1)
                // Taking the min and max of both edge boxes handles right-to-left runs, where the
                // first character's box lies right of the last one's.
                val left = minOf(from.left, to.left)
                val right = maxOf(from.right, to.right)
                // The top is taken from the line baseline minus room.ascent, the same geometry the
                // read-only chip uses.
                val top = layout.getLineBaseline(first) - r.ascent
                val height = r.ascent + r.descent

                drawRoundRect(
                    color = background,
                    topLeft = Offset(left, top),
                    size = Size(right - left, height),
                    cornerRadius = CornerRadius(r.radius),
                )
                // In a right-to-left run the icon sits at the chip's right edge, otherwise at its
                // left edge.
                painters[chip.mention.symbol]?.let { painter ->
                    val x = if (layout.getBidiRunDirection(start) == ResolvedTextDirection.Rtl) {
                        right - r.padding - r.icon
                    } else {
                        left + r.padding
                    }
                    val y = top + (height - r.icon) / 2f
                    translate(x, y) {
                        with(painter) { draw(Size(r.icon, r.icon), colorFilter = iconTint) }
                    }
                }
            }
        },
    ) {
        // drawBehind paints before this content, so the field's text lands on top of the chip
        // backgrounds.
        inner()
    }
}

@Composable
fun MentionClipboard(content: @Composable () -> Unit) {
    val clipboard = LocalClipboard.current
    // The composable shares its name with the wrapper it builds, which is created once per
    // underlying clipboard and replaces LocalClipboard for the content.
    val marked = remember(clipboard) { MentionClipboard(clipboard) }
    CompositionLocalProvider(LocalClipboard provides marked, content = content)
}

@Composable
fun rememberMentionPicker(): MentionPicker {
    val scope = rememberCoroutineScope()
    val announcer = LocalAnnouncer.current
    val haptics = LocalHapticFeedback.current
    // hapticsOn is read through updated state, so the picker, remembered only per scope, announcer
    // and haptics, follows the current setting without being rebuilt.
    val hapticsOn by rememberUpdatedState(LocalHapticsEnabled.current)
    return remember(scope, announcer, haptics) {
        MentionPicker(scope, announcer::announce) {
            if (hapticsOn) haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
        }
    }
}

@Composable
fun BoxScope.MentionMenu(picker: MentionPicker, pick: (MacService.MentionResult) -> Unit) {
    // The transition state keeps the menu composed while it fades out; composition stops only once
    // both the current and the target state are closed.
    val visible = remember { MutableTransitionState(false) }
    visible.targetState = picker.isOpen
    if (!visible.currentState && !visible.targetState) return
    val transition = rememberTransition(visible, label = "mentionMenu")
    val fade = transition.animateFloat(transitionSpec = { tween(150) }, label = "alpha") { if (it) 1f else 0f }
    val density = LocalDensity.current
    // The status bar top is in pixels, the same unit as anchorTop.
    val statusTop = WindowInsets.statusBars.getTop(density)
    var anchorTop by remember { mutableFloatStateOf(0f) }
    var menuSize by remember { mutableStateOf(IntSize.Zero) }
    val onPick by rememberUpdatedState(pick)
    // side, gap and lift are pixel values for the position providers and the width calculation.
    val side = with(density) { 12.dp.roundToPx() }
    val gap = with(density) { 6.dp.roundToPx() }
    val lift = with(density) { 24.dp.roundToPx() }

    // The box matches its parent so both popups anchor to the same bounds, and its window top
    // limits how tall the menu may grow.
    Box(Modifier.matchParentSize().onGloballyPositioned { anchorTop = it.boundsInWindow().top }) {
        // Shadow drawn in its own window behind the menu, sized to match it.
        Popup(popupPositionProvider = remember(gap, lift) { OverAnchor(0, gap, lift) }, properties = ShadowWindow) {
            val shape = RoundedCornerShape(20.dp)
            val shadowColor = menuShadow
            Box(
                Modifier
                    .graphicsLayer { alpha = fade.value }
                    .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 24.dp),
            ) {
                Box(
                    Modifier
                        .size(with(density) { DpSize(menuSize.width.toDp(), menuSize.height.toDp()) })
                        .dropShadow(
                            shape,
                            Shadow(radius = 12.dp, color = shadowColor, offset = DpOffset(0.dp, 10.dp)),
                        ),
                )
            }
        }
        // The first positional flag makes the popup non-focusable, so the text field keeps focus
        // while the menu is open.
        Popup(
            popupPositionProvider = remember(side, gap) { OverAnchor(side, gap) },
            properties = PopupProperties(false, false, false, false),
        ) {
            val crystal = LocalCrystal.current
            val iosColors = ios
            val shape = RoundedCornerShape(20.dp)
            // This is the space in dp between the status bar and the anchor, less 8. With
            // anchorTop 900, statusTop 100 and density 2.5, it gives 312; subtracting the 6dp pad
            // leaves 306, which is capped at 264. If only 40 is free, the height floors at 48.
            val space = (anchorTop - statusTop) / density.density - 8
            val pad = 6f
            val maxHeight = min(264f, max(48f, space - pad))
            val scroll = rememberScrollState()
            val shown = picker.shown
            if (shown is MentionPicker.Shown.Rows) {
                // Each new generation of rows scrolls the list back to the top.
                LaunchedEffect(shown.generation) { scroll.scrollTo(0) }
            }
            Column(
                Modifier
                    .layout { measurable, constraints ->
                        val width = (constraints.maxWidth - side * 2).coerceAtLeast(0)
                        val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
                        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
                    }
                    .onSizeChanged { menuSize = it }
                    .graphicsLayer { alpha = fade.value }
                    .testTag("mentionMenu")
                    .heightIn(max = maxHeight.dp)
                    .clip(shape)
                    .background(iosColors.menu)
                    .border(1.dp, crystal.stroke, shape)
                    .verticalScroll(scroll)
                    .padding(pad.dp),
            ) {
                when (shown) {
                    is MentionPicker.Shown.Status -> Text(
                        shown.text,
                        Modifier.padding(12.dp),
                        color = crystal.secondary,
                        fontSize = 14.sp,
                        lineHeight = 17.sp,
                    )
                    is MentionPicker.Shown.Rows -> {
                        // A header is emitted whenever the group changes between consecutive
                        // results, so a group that appears again later gets a second header.
                        var lastGroup: String? = null
                        shown.results.forEachIndexed { i, result ->
                            if (result.group != lastGroup) {
                                lastGroup = result.group
                                Text(
                                    result.group,
                                    Modifier
                                        .padding(
                                            start = 10.dp,
                                            top = if (i == 0) pad.dp else 10.dp,
                                            end = 10.dp,
                                            bottom = 4.dp,
                                        )
                                        .semantics { heading() },
                                    color = crystal.secondary,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 14.33.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            // onPick comes from updated state, so a click uses the latest pick
                            // callback.
                            MentionRow(result) { onPick(result) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MentionRow(result: MacService.MentionResult, onClick: () -> Unit) {
    val crystal = LocalCrystal.current
    val iosColors = ios
    // With the indication set to null, the pressed background driven by this interaction source is
    // the only press feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (pressed) iosColors.pressed else Color.Transparent)
            .clickable(interaction, null, role = Role.Button, onClick = onClick)
            .testTag("mentionRow")
            .padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(32.dp).clip(CircleShape).background(iosColors.controlFill),
            contentAlignment = Alignment.Center,
        ) {
            Icon(symbolIcon(result.mention.symbol), null, Modifier.size(18.dp), crystal.text)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(
                result.title,
                color = crystal.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 18.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // An empty subtitle is left out, so the row shows its title alone, centred within the
            // 48dp minimum height.
            if (result.subtitle.isNotEmpty()) {
                Text(
                    result.subtitle,
                    color = crystal.secondary,
                    fontSize = 13.sp,
                    lineHeight = 15.67.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
