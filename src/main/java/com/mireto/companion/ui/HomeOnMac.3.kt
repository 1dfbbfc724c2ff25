/*
 * Draws a pill-shaped chip that shows where a chat runs, either a Mac's name with a presence dot
 * and status word or the local Android device, and opens a chooser menu when it is tapped.
 * RunsOnChip owns the open flag: a tap clears focus, sets the flag and calls app.runsOnOpened(),
 * and the menu clears the flag again through its close callback. RunsOnMenu copies that flag into
 * a remembered transition state, so the popup fades and scales in, stays composed while it
 * animates out, and leaves composition afterwards. The chip gives screen readers one combined
 * label and hides its inner icon and texts from them.
 */
package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LaptopMac
import androidx.compose.material.icons.outlined.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.mireto.companion.AppModel
import com.mireto.companion.remote.Presence
import com.mireto.companion.theme.LocalCrystal

@Composable
fun RunsOnChip(app: AppModel, modifier: Modifier = Modifier) {
    val C = LocalCrystal.current
    val focusManager = LocalFocusManager.current
    // The open flag is set only by the chip's click and reset only by the close lambda handed to
    // RunsOnMenu, so the chip and the menu share one source of truth.
    var open by remember { mutableStateOf(false) }
    val runsOnMac = app.runsOnMac
    val presence = app.presence
    val android = L("This Android")
    // The spoken label carries the same facts as the visible row, because the row's own semantics
    // are cleared below; on a Mac it names the machine and the presence status, otherwise only the
    // Android string.
    val runsOnA11yLabel = if (runsOnMac) {
        fill(L("Runs on: %@, %@"), app.macName, L(presence.label))
    } else {
        fill(L("Runs on: %@"), android)
    }
    val chooseRunnerA11yLabel = L("Choose where this chat runs")
    // This interaction source is shared with clickable, so the pressed state follows real touches;
    // with indication set to null there is no ripple, and the drop to 0.6 alpha is the only press
    // feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed = interaction.collectIsPressedAsState()

    Box(modifier) {
        // The outer box is 44dp tall while the visible pill is 32dp, so the touch target is larger
        // than what is drawn, and the pill stays aligned to the start edge.
        Box(
            contentAlignment = Alignment.CenterStart,
            modifier = Modifier
                .height(44.dp)
                .alpha(if (pressed.value) 0.6f else 1f)
                .clickable(
                    interactionSource = interaction,
                    indication = null,
                    onClick = {
                        focusManager.clearFocus(force = true)
                        open = true
                        app.runsOnOpened()
                    },
                    role = Role.Button,
                    onClickLabel = chooseRunnerA11yLabel,
                )
                .semantics {
                    // The description sits on the clickable node, so a screen reader announces the
                    // runs-on state together with the button role and its click label.
                    contentDescription = runsOnA11yLabel
                },
        ) {
            // clearAndSetSemantics removes the icon and texts inside from the accessibility tree,
            // which keeps them from being read a second time after the parent's description.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                modifier = Modifier
                    .height(32.dp)
                    .clip(CircleShape)
                    .background(C.background)
                    .border(1.dp, C.stroke, CircleShape)
                    .padding(start = 9.dp, end = 10.dp)
                    .clearAndSetSemantics { },
            ) {
                // The fixed 18dp slot keeps the text at the same offset whether the laptop or the
                // phone icon is shown.
                Box(
                    contentAlignment = Alignment.Center,
                    modifier = Modifier.width(18.dp),
                ) {
                    Icon(
                        if (runsOnMac) Icons.Outlined.LaptopMac else Icons.Outlined.Smartphone,
                        contentDescription = null,
                        tint = C.text,
                        modifier = Modifier.size(16.dp),
                    )
                }
                // weight with fill = false lets a long name shrink and end in an ellipsis when
                // space is short, so the dot, status word and chevron keep their width, while a
                // short name takes only the width it needs.
                Text(
                    if (runsOnMac) app.macName else android,
                    color = C.text,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (runsOnMac) {
                    // Presence dot and status word beside the Mac's name.
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(presence.dotColor()),
                    )
                    // softWrap false with one line keeps the status word whole on the chip's
                    // single row.
                    Text(
                        L(presence.label),
                        color = C.secondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
                Icon(
                    IosGlyphs.chevronUp,
                    contentDescription = null,
                    tint = C.secondary,
                    modifier = Modifier.size(11.dp),
                )
            }
        }

        // The menu is composed as a sibling of the chip inside the outer box and receives the
        // current flag on every recomposition.
        RunsOnMenu(app, open, { open = false })
    }
}

// Click handler of the runs-on chip: toggles the menu and notifies the model when it opens.
private fun toggleRunsOn(focusManager: FocusManager, model: AppModel, runsOnExpanded: MutableState<Boolean>) {
    focusManager.clearFocus()
    runsOnExpanded.value = !runsOnExpanded.value
    if (runsOnExpanded.value) {
        model.runsOnOpened()
    }
}

@Composable
private fun RunsOnMenu(app: AppModel, expanded: Boolean, close: () -> Unit) {
    // The state is remembered and starts false, so the first time expanded becomes true the menu
    // animates in rather than appearing already shown.
    val visibleState = remember { MutableTransitionState(false) }
    // The target is updated on every recomposition. For example, when the menu is closed, the
    // target becomes false while currentState is still true, so the popup stays in place until the
    // 150ms exit has finished.
    visibleState.targetState = expanded
    // Leave the popup out of the composition once it is hidden and its exit animation has finished.
    if (!visibleState.currentState && !visibleState.targetState && visibleState.isIdle) return
    EdgeMenuPopup(310.dp, 0.dp, close) { width: Dp ->
        val spec = tween<Float>(150, easing = LinearOutSlowInEasing)
        // TransformOrigin(0f, 1f) anchors both scale animations at the content's bottom-left
        // corner, so the card grows from 95% toward that corner and shrinks back into it.
        AnimatedVisibility(
            visibleState = visibleState,
            enter = fadeIn(animationSpec = spec) +
                scaleIn(animationSpec = spec, initialScale = 0.95f, transformOrigin = TransformOrigin(0f, 1f)),
            exit = fadeOut(animationSpec = tween(150)) +
                scaleOut(animationSpec = tween(150), targetScale = 0.95f, transformOrigin = TransformOrigin(0f, 1f)),
        ) {
            // The width given by EdgeMenuPopup's lambda is passed through unchanged to the card.
            RunsOnMenuCard(app, close, width)
        }
    }
}
