/*
 * Renders one rounded avatar tile whose fill and outline follow its selection state, with an
 * optional long-press menu for removing it. A shared interaction source feeds touch presses into
 * the tile's dimming, and a local menuOpen flag connects the long-press gesture to the menu drawn
 * inside the box. Semantics replace those of the content, so accessibility services get only the
 * label, value, selection and a remove action. Removal can run from the menu item or from that
 * accessibility action.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mireto.companion.theme.LocalCrystal

// Draws one avatar cell with its press state, selection styling, semantics and remove menu.
@Composable
fun AvatarSheetCell(
    radius: Dp,
    chosen: AvatarSheetCell.Chosen?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    remove: (() -> Unit)? = null,
    label: String? = null,
    value: String? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    val crystal = LocalCrystal.current
    val ios = ios
    val shape = RoundedCornerShape(radius)
    // The when has no else branch, so each new Chosen value needs its own colour pair here; Held
    // uses a stronger fill (0.18) than Worn (0.08).
    val (bg, border) = when (chosen) {
        null -> ios.controlFill to crystal.stroke
        AvatarSheetCell.Chosen.Worn -> ios.green.copy(alpha = 0.08f) to ios.green.copy(alpha = 0.6f)
        AvatarSheetCell.Chosen.Held -> crystal.blue.copy(alpha = 0.18f) to crystal.blue.copy(alpha = 0.7f)
    }
    // Remembered so the same source survives recomposition; with indication = null, the alpha
    // change is the only visible press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Set by long-press, cleared on menu dismiss or item click.
    var menuOpen by remember { mutableStateOf(false) }
    // One string shared by the accessibility action and the menu item.
    val removeString = L("Remove")
    Box(
        modifier = modifier
            .alpha(if (!enabled) 0.45f else if (pressed) 0.6f else 1f)
            .clip(shape)
            .background(bg)
            .border(if (chosen == null) 1.dp else 1.5.dp, border, shape)
            // Long-press opens the remove menu when removal is offered.
            .combinedClickable(interactionSource = interactionSource, indication = null, role = Role.Button, enabled = enabled,
                onLongClick = remove?.let { { menuOpen = true } }, onClick = onClick)
            .clearAndSetSemantics {
                // clearAndSetSemantics discards the content's own semantics, so this label is all
                // that is announced.
                if (label != null) contentDescription = label
                if (value != null) stateDescription = value
                // An unchosen cell leaves selected unset rather than false.
                if (chosen != null) selected = true
                // Calls remove directly and returns true to report the action as handled; menuOpen
                // is not touched.
                if (remove != null) customActions = listOf(CustomAccessibilityAction(removeString) { remove.invoke(); true })
            },
        contentAlignment = Alignment.TopStart,
    ) {
        content()
        // The menu exists only with remove, matching onLongClick being null otherwise.
        remove?.let {
            IosMenu(menuOpen, { menuOpen = false }, modifier = Modifier.testTag("avatarCellMenu")) {
                // Closes the menu before running the removal callback.
                IosMenuItem(removeString, onClick = { menuOpen = false; it() }, icon = Icons.Outlined.Delete, destructive = true)
            }
        }
    }
}
