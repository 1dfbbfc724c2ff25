package com.mireto.companion.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

/**
 * A borderless iOS-style button: no ripple, the content dims to [pressedAlpha] while pressed and
 * to [disabledAlpha] when disabled. With [pressEnabled] false the button keeps its enabled look
 * but ignores taps.
 */
@Composable
fun PressButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    disabledAlpha: Float = 0.3f,
    pressedAlpha: Float = 0.6f,
    pressEnabled: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The content is centred in the button, which may be larger than it (a 44dp press target).
    Box(
        modifier
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = enabled && pressEnabled,
                role = Role.Button,
                onClick = onClick,
            )
            .alpha(if (!enabled) disabledAlpha else if (pressed) pressedAlpha else 1f),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * A full-width tappable row of at least [minHeight] whose background takes the pressed tint while
 * held, as list rows do on iOS.
 */
@Composable
fun PressRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    minHeight: Dp = 44.dp,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: @Composable RowScope.() -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    val pressedFill = ios.pressed
    // The modifier comes first, so a clip given by the caller also clips the pressed tint.
    Row(
        modifier
            .fillMaxWidth()
            .background(if (pressed) pressedFill else Color.Transparent)
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)
            .heightIn(min = minHeight)
            .padding(contentPadding),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * A full-width capsule with a centred label: filled with the theme primary, or with the control
 * fill and a hairline when [secondary]. While [busy] a spinner stands in for the label; an
 * [arrowGlyph] trails the label.
 */
@Composable
fun CapsuleButton(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    height: Dp = 50.dp,
    secondary: Boolean = false,
    busy: Boolean = false,
    enabled: Boolean = true,
    arrowGlyph: ImageVector? = null,
) {
    val c = LocalCrystal.current
    val colors = ios
    val fill = if (secondary) colors.controlFill else c.primary
    val ink = if (secondary) c.text else c.onPrimary
    PressButton(
        onClick = onClick,
        modifier = modifier
            .height(height)
            .clip(CircleShape)
            .background(fill)
            .semantics {
                contentDescription = title
                if (busy) stateDescription = "Loading"
            },
        enabled = enabled && !busy,
        disabledAlpha = if (busy) 1f else 0.35f,
    ) {
        if (busy) {
            IosSpinner(color = ink)
        } else {
            Row(
                Modifier.padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (arrowGlyph != null) Icon(arrowGlyph, null, Modifier.size(15.dp), tint = ink)
            }
        }
    }
}

/** Gives [content] one spoken [label], read as a single element. */
@Composable
fun Semantic(label: String, content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.semantics(mergeDescendants = true) { contentDescription = label }, content = content)
}

/** The grabber at the top of a pull-up sheet: a 36 × 5 dp capsule, centred. */
@Composable
fun SheetHandle() {
    val c = LocalCrystal.current
    Box(Modifier.fillMaxWidth().padding(top = 5.dp, bottom = 5.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(width = 36.dp, height = 5.dp).clip(CircleShape).background(c.secondary.copy(alpha = 0.4f)))
    }
}

/** The round close button of a sheet header: an X on the control fill, in a 44 dp press target. */
@Composable
fun SheetClose(onClick: () -> Unit) {
    val c = LocalCrystal.current
    val fill = ios.controlFill
    val label = L("Close")
    PressButton(onClick, Modifier.size(44.dp).semantics { contentDescription = label }) {
        Box(Modifier.size(30.dp).clip(CircleShape).background(fill), contentAlignment = Alignment.Center) {
            Icon(IosGlyphs.xmark, null, Modifier.size(14.dp), tint = c.secondary)
        }
    }
}

/** How an [IosTextField] is drawn. */
enum class FieldStyle {
    /** The rounded neutral field inside an alert. */
    Dialog,
}

/**
 * A text field in the given [style]. The keyboard's action key calls [onSubmit]. With
 * [transcriptSafe] line breaks typed or pasted become spaces, so the text stays one line wherever
 * it is shown later.
 */
@Composable
fun IosTextField(
    text: String,
    onChange: (String) -> Unit,
    onSubmit: () -> Unit,
    maxLines: Int,
    style: FieldStyle,
    transcriptSafe: Boolean,
) {
    when (style) {
        FieldStyle.Dialog -> IosAlertField(
            value = text,
            onValueChange = { onChange(if (transcriptSafe) it.replace('\n', ' ') else it) },
            singleLine = maxLines == 1,
            maxLines = maxLines,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onSubmit() }),
        )
    }
}

/**
 * The rounded search field: a magnifying glass, the text or its [placeholder], and a clear button
 * while there is text. [accessibility] names it for screen readers; [onFocus] runs each time it
 * gains focus.
 */
@Composable
fun IosSearchField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    accessibility: String,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onFocus: (() -> Unit)? = null,
) {
    val c = LocalCrystal.current
    val colors = ios
    val textStyle = TextStyle(color = c.text, fontSize = 17.sp, lineHeight = 22.sp)
    Row(
        modifier
            .height(36.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(colors.neutralFill)
            .padding(start = 8.dp, end = if (value.isEmpty()) 8.dp else 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(IosGlyphs.magnifyingGlass, null, Modifier.size(17.dp), tint = c.secondary)
        Spacer(Modifier.width(6.dp))
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier
                .weight(1f)
                .let { if (focusRequester != null) it.focusRequester(focusRequester) else it }
                .onFocusChanged { if (it.isFocused) onFocus?.invoke() }
                .semantics { contentDescription = accessibility },
            textStyle = textStyle,
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            cursorBrush = SolidColor(c.text),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    if (value.isEmpty()) {
                        Text(placeholder, style = textStyle.copy(color = colors.placeholder), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    inner()
                }
            },
        )
        // The clear button shows only while there is text to clear.
        if (value.isNotEmpty()) {
            Box(
                Modifier.size(32.dp).clip(CircleShape).clickable(role = Role.Button) { onChange("") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Cancel, contentDescription = L("Clear"), modifier = Modifier.size(17.dp), tint = c.secondary)
            }
        }
    }
}

/**
 * The iOS switch: a 51 × 31 dp track, green when on, with a white thumb that springs across.
 * It reads as a switch with [contentDescription] to screen readers.
 */
@Composable
fun IosSwitch(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    val colors = ios
    val travel by animateFloatAsState(if (checked) 1f else 0f, spring(dampingRatio = 0.8f, stiffness = 600f), label = "switch")
    val source = remember { MutableInteractionSource() }
    Box(
        modifier
            .size(width = 51.dp, height = 31.dp)
            .clip(CircleShape)
            .background(if (checked) colors.green else colors.fillTertiary)
            .clickable(interactionSource = source, indication = null, role = Role.Switch) { onCheckedChange(!checked) }
            .semantics {
                this.contentDescription = contentDescription
                role = Role.Switch
                stateDescription = if (checked) "On" else "Off"
            },
        contentAlignment = Alignment.CenterStart,
    ) {
        // 2dp inset each side: the 27dp thumb travels 20dp across the 51dp track.
        Box(
            Modifier
                .offset(x = 2.dp + 20.dp * travel)
                .size(27.dp)
                .shadow(2.dp, CircleShape)
                .clip(CircleShape)
                .background(Color.White),
        )
    }
}
