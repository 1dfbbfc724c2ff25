/*
 * Builds pieces of an avatar character card in Compose: the card's accessibility semantics, a
 * delete menu reachable from two entry points, and a pill-shaped action button. The semantics
 * route a tap to use, download or an unavailable callback, depending on whether the card is
 * enabled and on the character's state. Both delete entry points close their shared menu-open flag
 * before running the delete callback. The capsule shares one interaction source between its click
 * handling and its pressed-state dimming.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.AvatarLibrary

/**
 * Reads go straight to the MutableState, so a read made during composition is tracked and
 * recomposes when the matching setter below writes the flag.
 */
private fun characterCardLambda2(materialTapHighlightActive: MutableState<Boolean>): Boolean {
    return materialTapHighlightActive.value
}

private fun characterCardLambda3(materialTapHighlightActive: MutableState<Boolean>, value: Boolean) {
    materialTapHighlightActive.value = value
}

private fun characterCardLambda5(materialTapHighlightActive: MutableState<Boolean>): Boolean {
    return materialTapHighlightActive.value
}

private fun characterCardLambda6(materialTapHighlightActive: MutableState<Boolean>, value: Boolean) {
    materialTapHighlightActive.value = value
}

/**
 * Returns a receiver lambda for a semantics modifier. A tap on an enabled card calls onUse if the
 * character is usable, otherwise onDownload. If the character is already Downloading, the tap
 * calls neither but still reports the click as handled.
 */
internal fun characterCardSemantics(clickLabel: String, stateText: String, isSelected: Boolean, isEnabled: Boolean, action: String?, customActions: List<CustomAccessibilityAction>, character: AvatarLibrary.Character, onUse: () -> Unit, onDownload: () -> Unit, onUnavailable: () -> Unit): SemanticsPropertyReceiver.() -> Unit = {
    testTag = "avatarCharacterCard"
    contentDescription = clickLabel
    stateDescription = stateText
    selected = isSelected
    role = Role.Button
    if (!isEnabled) {
        // A disabled card still exposes a click action, so an accessibility tap reaches
        // onUnavailable instead of being dropped.
        onClick(action = {
            onUnavailable()
            true
        })
    } else {
        // action may be null, in which case no custom label is attached to the click.
        onClick(label = action, action = {
            if (character.usable) {
                onUse()
            } else if (character.state !is AvatarLibrary.State.Downloading) {
                onDownload()
            }
            true
        })
    }
    if (!customActions.isEmpty()) {
        // Custom actions are set only when there is at least one, so an empty list leaves the
        // property untouched.
        this.customActions = customActions
    }
}

/**
 * Its body matches LongPressDeleteMenu exactly, so a change to the close-then-delete order must be
 * made in both.
 */
@Composable
internal fun EllipsisDeleteMenu(character: AvatarLibrary.Character, onDelete: () -> Unit, menuOpen: MutableState<Boolean>, columnScope: ColumnScope) {
    DeleteMenu(columnScope, character) {
        // The menu is closed before onDelete runs, so it is already shut when the delete
        // proceeds.
        menuOpen.value = false
        onDelete()
    }
}

@Composable
internal fun LongPressDeleteMenu(character: AvatarLibrary.Character, onDelete: () -> Unit, menuOpen: MutableState<Boolean>, columnScope: ColumnScope) {
    DeleteMenu(columnScope, character) {
        // Same as the other delete path: the menu is closed first, then onDelete runs.
        menuOpen.value = false
        onDelete()
    }
}

@Composable
private fun DeleteMenu(
    columnScope: ColumnScope,
    character: AvatarLibrary.Character,
    onDelete: () -> Unit
) {
    // Only show the size header when something is stored locally
    if (character.bytesOnDisk > 0) {
        IosMenuHeader("${character.sizeOnDisk} on this phone")
    }
    // Built-in characters get a disabled delete item, even when the size header above shows bytes
    // on disk.
    IosMenuItem(
        character.deleteTitle,
        onDelete,
        icon = Icons.Outlined.Delete,
        enabled = !character.builtIn
    )
}

@Composable
internal fun ActionCapsule(
    title: String,
    showsArrow: Boolean,
    isVisible: Boolean,
    isEnabled: Boolean,
    isInFlight: Boolean,
    onClick: () -> Unit
) {
    // The same dark color tints both the arrow and the title.
    val capsuleText = Color(0xFF141414)
    // This source feeds both the clickable and the pressed-state read. With indication set to
    // null, the alpha change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Row(
        modifier = Modifier
            // Hidden capsules keep their layout space; waiting and pressed states dim the capsule
            .alpha(
                if (!isVisible) 0f
                else if (isInFlight) 0.45f
                else if (isPressed) 0.8f
                else 1f
            )
            .clip(CircleShape)
            .background(Color.White)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = isVisible && isEnabled,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (showsArrow) {
            // The icon has no content description because the title text beside it supplies the
            // label.
            Icon(
                IosGlyphs.arrowDown,
                contentDescription = null,
                tint = capsuleText,
                modifier = Modifier.size(13.dp)
            )
            Spacer(Modifier.width(5.dp))
        }
        // The title is limited to one line, so a long title does not wrap inside the capsule.
        Text(
            title, color = capsuleText, fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold, lineHeight = 18.sp,
            maxLines = 1
        )
    }
}
