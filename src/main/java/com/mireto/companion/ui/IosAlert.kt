/*
 * Draws an alert dialog in Compose: a dimmed dialog window holding a rounded card that springs in,
 * with a scrollable text area above a row or stack of buttons. IosAlert opens the Dialog, animates
 * the card and places the title, message and optional content slot, then hands the actions to
 * AlertButtons. AlertButtons chooses side-by-side or stacked placement in a custom MeasurePolicy
 * and emits one AlertButton per action. AlertButton styles each label by its enabled state, its
 * style and whether it is bold. IosAlertField is a separate text field meant for the content slot,
 * with an optional clear button.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import com.mireto.companion.theme.LocalCrystal

private const val AlertDim = 0.2f

private val AlertWidth = 300.dp
private val AlertRadius = 34.dp
/**
 * These are turned into whole pixels with roundToPx inside the measure policy of AlertButtons, for
 * both the two-across row and the stack.
 */
private val AlertButtonHeight = 44.dp
private val AlertButtonGap = 8.dp

// System red for light / dark appearance.
val SystemRed = Color(0xFFFF3B30)
val SystemRedDark = Color(0xFFFF453A)

/**
 * Shows a modal alert. Title and message are each optional, and content adds an extra slot under
 * them. onDismissRequest goes straight to the Dialog, which by default calls it on a back press or
 * a tap outside.
 */
@Composable
fun IosAlert(
    title: String?,
    message: String?,
    actions: List<IosAlertAction>,
    onDismissRequest: () -> Unit,
    content: (@Composable () -> Unit)? = null,
) {
    // Turning off the platform default width lets the card below set its own width.
    Dialog(onDismissRequest = onDismissRequest, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        val view = LocalView.current
        // Dim the screen behind the alert through the dialog's own window.
        val window = (view.parent as? DialogWindowProvider)?.window
        // SideEffect runs after every successful composition, so the dim is reapplied on each
        // recomposition. When the parent view is not a DialogWindowProvider, window is null and
        // the dim is left unchanged.
        SideEffect { window?.setDimAmount(AlertDim) }

        val c = LocalCrystal.current
        // The alert springs in from 1.1x scale and zero opacity.
        val presenceProgress = remember { Animatable(0f) }
        // Keyed on Unit, the animation starts once when the dialog enters composition and is not
        // restarted by recomposition.
        LaunchedEffect(Unit) {
            presenceProgress.animateTo(1f, spring(dampingRatio = 0.86f, stiffness = 400f))
        }
        // Cap the width so it never spills off very narrow windows.
        BoxWithConstraints {
            // With a 320 dp window the card is 288 dp wide; from 332 dp upward it stays at 300 dp.
            Column(
                modifier = Modifier
                    .width(minOf(AlertWidth, maxWidth - 32.dp))
                    .graphicsLayer {
                        // Reading the value inside graphicsLayer updates only the layer on each
                        // frame, not the composition. At progress 0 the scale is 1.1 and alpha is
                        // 0; at progress 1 the scale is 1.0 and alpha is 1.
                        val progress = presenceProgress.value
                        scaleX = 1.1f - 0.1f * progress
                        scaleY = 1.1f - 0.1f * progress
                        // The damping ratio is below 1, so progress can briefly pass 1. The clamp
                        // keeps alpha in its valid range, while the scale may dip just under 1.
                        alpha = progress.coerceIn(0f, 1f)
                    }
                    .clip(RoundedCornerShape(AlertRadius))
                    .background(ios.menu)
                    .semantics { paneTitle = title ?: message ?: "" },
            ) {
                // The text area scrolls when it outgrows the dialog, so the buttons stay visible.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                        .padding(top = 22.dp, start = 20.dp, end = 20.dp),
                ) {
                    // The title is marked as a heading for accessibility services; a null title
                    // emits nothing.
                    if (title != null) Text(
                        title,
                        modifier = Modifier.fillMaxWidth().semantics { heading() },
                        color = c.text,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 20.33.sp,
                    )
                    // The 6 dp gap above the message applies only when a title sits above it.
                    if (message != null) Text(
                        message,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = if (title != null) 6.dp else 0.dp),
                        color = c.text,
                        fontSize = 13.sp,
                        lineHeight = 15.67.sp,
                    )
                    if (content != null) {
                        Box(Modifier.padding(top = 14.dp)) { content() }
                    }
                }
                // The buttons sit outside the scrolling column, so they keep their full height
                // while the text area above gives way.
                AlertButtons(actions, Modifier.padding(start = 12.dp, top = 18.dp, end = 12.dp, bottom = 12.dp))
            }
        }
    }
}

/** A text field for an alert's content slot: a rounded `neutralFill` field
    with an optional trailing clear button. */
@Composable
fun IosAlertField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    singleLine: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    /** When set, a trailing clear button shows while the field has text and
        calls this when tapped. */
    clear: (() -> Unit)? = null,
) {
    val c = LocalCrystal.current
    val ios = ios
    val textStyle = TextStyle(color = c.text, fontSize = 17.sp, lineHeight = 20.33.sp)
    // The end padding shrinks to 4 dp while the clear button shows, because that 32 dp button
    // already leaves room around its 18 dp icon. The condition matches the one guarding the button
    // below.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(ios.neutralFill)
            .padding(start = 12.dp, end = if (clear != null && value.isNotEmpty()) 4.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The caller's modifier goes on the text field itself, not on the outer Row. It is
        // extended with weight so the field takes the width left beside the clear button.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier.weight(1f).padding(vertical = 10.dp),
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = singleLine,
            maxLines = maxLines,
            minLines = minLines,
            cursorBrush = SolidColor(c.text),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder is cut to a single line.
                    if (value.isEmpty() && placeholder != null) Text(placeholder, style = textStyle.copy(color = ios.placeholder), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // The placeholder is drawn first in the same Box, so the inner text field lies
                    // over it at the top start.
                    inner()
                }
            },
        )
        // The clear button appears only when a clear callback is given and the value is non-empty.
        // Emptying the value is left to that callback.
        if (clear != null && value.isNotEmpty()) {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = clear),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.Cancel, contentDescription = L("Clear"), modifier = Modifier.size(18.dp), tint = c.secondary)
            }
        }
    }
}

/** Lays out the alert's buttons: a pair sits side by side at half width,
    cancel first, when both labels fit; otherwise every button stacks full
    width with the cancel buttons last. */
@Composable
private fun AlertButtons(actions: List<IosAlertAction>, modifier: Modifier) {
    // Used to choose bold labels: when no action is preferred, Cancel-style actions get the bold
    // weight instead.
    val noPreferred = actions.none { it.preferred }
    // The policy is remembered per actions list and reads that list during measure. It relies on
    // the Layout content emitting one child per action in list order, so that measurables[i] is
    // the button for actions[i].
    val layout = remember(actions) {
        MeasurePolicy { measurables, constraints ->
            val gap = AlertButtonGap.roundToPx()
            val buttonHeight = AlertButtonHeight.roundToPx()
            val width = constraints.maxWidth
            // The left slot gets half of the width left after the gap, rounded down. For example,
            // a width of 277 px and a gap of 8 px give 134 px.
            val buttonWidth = (width - gap) / 2
            val cancelIndices = actions.indices.filter { actions[it].style == IosAlertAction.Style.Cancel }
            val primaryIndices = actions.indices.filter { actions[it].style != IosAlertAction.Style.Cancel }
            // Buttons go side by side only for exactly two actions, and only when the max
            // intrinsic width of each button fits the half-width slot. Otherwise the stacked
            // branch runs.
            val fitsTwoAcross = actions.size == 2 && measurables.all { it.maxIntrinsicWidth(buttonHeight) <= buttonWidth }
            if (fitsTwoAcross) {
                // The right slot takes the rounding remainder, so 277 px gives 135 px. Both slots
                // plus the gap then fill the width exactly.
                val rightWidth = width - buttonWidth - gap
                val slotWidths = listOf(buttonWidth, rightWidth)
                // Cancel actions come first so they fill the left slot. With two cancels or two
                // primaries, the list order is kept.
                val placeables = (cancelIndices + primaryIndices).mapIndexed { slot, index ->
                    index to measurables[index].measure(Constraints.fixed(slotWidths[slot], buttonHeight))
                }
                layout(width, buttonHeight) {
                    var x = 0
                    placeables.forEachIndexed { i, (_, placeable) ->
                        placeable.place(x, 0)
                        // Only the first button advances x, so the second lands at buttonWidth +
                        // gap.
                        x += if (i == 0) buttonWidth + gap else 0
                    }
                }
            } else {
                // Stack full width, primary actions first and cancel actions last.
                val placeables = (primaryIndices + cancelIndices).map { measurables[it].measure(Constraints.fixed(width, buttonHeight)) }
                // Three buttons of 44 px with an 8 px gap stack to 3 * 44 + 2 * 8 = 148 px. An
                // empty action list measures to zero height.
                val height = if (placeables.isNotEmpty()) placeables.size * buttonHeight + (placeables.size - 1) * gap else 0
                layout(width, height) {
                    placeables.forEachIndexed { i, placeable -> placeable.place(0, i * (buttonHeight + gap)) }
                }
            }
        }
    }
    Layout(
        measurePolicy = layout,
        modifier = modifier,
        content = {
            actions.forEach { action ->
                AlertButton(action, bold = action.preferred || (noPreferred && action.style == IosAlertAction.Style.Cancel))
            }
        },
    )
}

@Composable
private fun AlertButton(action: IosAlertAction, bold: Boolean) {
    val c = LocalCrystal.current
    val ios = ios
    // The button owns its interaction source so its pressed state can be collected and drawn as a
    // tint, and indication = null turns off the default ripple.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A background whose red channel is below half counts as the dark appearance, which selects
    // the darker system red for destructive buttons.
    val isDark = c.background.red < 0.5f
    // Disabled buttons fade; destructive ones use the system red for the current appearance.
    val textColor = when {
        // Because this case is checked first, a disabled button keeps faded text even when it is
        // destructive.
        !action.enabled -> c.text.copy(alpha = 0.3f)
        action.style == IosAlertAction.Style.Destructive -> if (isDark) SystemRedDark else SystemRed
        else -> c.text
    }
    // The pressed tint is drawn over the neutral fill.
    Box(
        Modifier
            .clip(CircleShape)
            .then(Modifier.background(ios.neutralFill))
            .then(Modifier.background(if (pressed) ios.pressed else Color.Transparent))
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = action.enabled,
                role = Role.Button,
                onClick = action.onClick,
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Labels stay on one line and end in an ellipsis when too long. In the two-across row, a
        // label can only be there if its intrinsic width fit the half slot.
        Text(
            action.title,
            color = textColor,
            fontSize = 17.sp,
            fontWeight = if (bold) FontWeight.SemiBold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 20.33.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}
