/*
 * Draws one character card: a cover image, a scrim, the name and detail line, an action pill or a
 * live download ring, an "In Use" badge and delete menus. The character's state picks the pill
 * label, the accessibility hint and the custom actions, and taps go back out through the
 * callbacks. focus() drives the card's scale and its dimming overlay, and actions, waiting and
 * side switch the controls on or off. Semantics are cleared and rebuilt on the outer Box, so
 * accessibility sees a single element that carries the inner controls' actions.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled

// One character's card: cover, name and detail, the action pill or download ring, and its menus.
@Composable
internal fun CharacterCard(
    character: AvatarLibrary.Character,
    selected: Boolean,
    waiting: Boolean,
    actions: Boolean,
    side: Boolean,
    focus: () -> Float,
    lookup: (String) -> String,
    onTap: () -> Unit,
    onAction: () -> Unit,
    onActivate: () -> Unit,
    onDelete: () -> Unit,
) {
    val crystal = LocalCrystal.current
    val feedback = LocalHapticFeedback.current
    val hapticsEnabled = LocalHapticsEnabled.current
    val cover = rememberCover(character.id)
    // The same source is passed to combinedClickable below, so pressed follows touches on the
    // card; with indication null, the 0.88 alpha is the only visual press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The ⋯ menu and the long-press menu keep separate flags, so opening one never opens the
    // other.
    val menuOpen = remember { mutableStateOf(false) }
    val longPressMenuOpen = remember { mutableStateOf(false) }
    // This one flag gates both the ⋯ button and the long-press handler, so a card shown without
    // actions offers no way to delete.
    val deletable = actions && character.canDelete

    // (label, filled). null = no pill: a downloading card shows the live ring
    // in the slot instead.
    val (label, filled) = when (character.state) {
        // Locked and Available get the same filled "Download" pill with an arrow; only Update
        // gives a different filled label.
        AvatarLibrary.State.Locked -> "Download" to true
        is AvatarLibrary.State.Available -> "Download" to true
        is AvatarLibrary.State.Downloading -> null to false
        // A selected built-in or installed character gets no pill at all, because the "In Use"
        // badge already marks it; otherwise it shows an unfilled, localized "Use".
        AvatarLibrary.State.BuiltIn, AvatarLibrary.State.Installed ->
            (if (selected) null else lookup("Use")) to false
        is AvatarLibrary.State.Update -> "Update" to true
    }
    val name = character.name
    val summary = character.summary(selected, lookup)
    // Branch order matters: a usable card never reaches the waiting branch, and a downloading card
    // gets no hint even while waiting is true.
    val hint = when {
        character.usable -> if (selected) null else "Puts $name on stage."
        character.state is AvatarLibrary.State.Downloading -> null // the ring speaks for itself
        waiting -> "Another character is downloading."
        else -> "Downloads $name."
    }
    // The list stays empty when actions is false, and in that case the rebuilt semantics carry no
    // stop, update or delete action.
    val cardActions = buildList {
        if (actions) {
            when (character.state) {
                is AvatarLibrary.State.Downloading -> {
                    add(CustomAccessibilityAction(lookup("Stop Downloading")) { onAction(); true })
                }
                is AvatarLibrary.State.Update -> {
                    // Update is left out while another download is running, matching the disabled
                    // pill.
                    if (!waiting) add(CustomAccessibilityAction("Update $name") { onAction(); true })
                }
                else -> Unit
            }
            // Delete is added after any stop or update action, so it comes last in the list.
            if (character.canDelete) {
                add(CustomAccessibilityAction(character.deleteTitle) { onDelete(); true })
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                // focus() is read inside the layer block rather than during composition. For
                // example, focus 0 gives scale 0.92, 0.5 gives 0.96 and 1 gives full size, while
                // the dimming overlay at the end gets alpha 0.28, 0.14 and 0 for the same values.
                val scale = 0.92f + 0.08f * focus()
                scaleX = scale
                scaleY = scale
                alpha = if (pressed) 0.88f else 1f
            }
            .clip(RoundedCornerShape(24.dp))
            .background(crystal.card)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onLongClick = if (deletable) {
                    {
                        // The clickable's built-in haptics are turned off, so the long-press buzz
                        // fires only here, and only when the haptics setting is on.
                        if (hapticsEnabled) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                        longPressMenuOpen.value = true
                    }
                } else null,
                hapticFeedbackEnabled = false,
                onClick = onTap,
            )
            // The whole card is one accessible surface.
            // Clearing semantics hides the pill, the ring and the menu button from
            // accessibility, so their actions are offered here as custom actions instead.
            .clearAndSetSemantics(
                characterCardSemantics(
                    name, summary, selected, actions, hint, cardActions, character,
                    onUse = onActivate, onDownload = onAction, onUnavailable = onTap,
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // When rememberCover gives null, a centered 56dp placeholder icon takes the cover's place.
        if (cover != null) {
            Image(
                bitmap = cover,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                Icons.Outlined.AutoAwesome,
                contentDescription = null,
                tint = ios.faint,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(56.dp),
            )
        }

        // depth scrim: clear down to 45% of the height, then to black 50%
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(
                    Brush.verticalGradient(
                        0.45f to Color.Black.copy(alpha = 0f), // Clear
                        1f to Color.Black.copy(alpha = 0.50f),
                    ),
                ),
        )

        // name + detail and the action pill share one bottom line
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .padding(start = 18.dp, end = 16.dp, bottom = 16.dp),
        ) {
            // weight(1f) gives the text column whatever width is left after the spacer and the
            // action slot, so long names shrink or truncate instead of pushing the pill off the
            // card.
            Column(verticalArrangement = Arrangement.spacedBy(1.dp), modifier = Modifier.weight(1f)) {
                // Auto-size tries sizes from 24sp down to 16.8sp in 0.2sp steps, 36 steps in all,
                // and the ellipsis appears only if one line still doesn't fit at 16.8sp.
                Text(
                    text = name,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 28.67.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    autoSize = TextAutoSize.StepBased(minFontSize = 16.8.sp, maxFontSize = 24.sp, stepSize = 0.2.sp),
                )
                // The visible detail comes from character.detail, while the spoken description
                // uses summary from above, so the two texts can differ.
                Text(
                    text = character.detail(lookup),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 15.67.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(10.dp))
            // The slot keeps at least 32dp even when there is no pill, so the name column doesn't
            // shift. The download ring forces 34dp with requiredSize, and it is enabled by actions
            // and !side alone, so a download can still be cancelled while waiting is true.
            Box(contentAlignment = Alignment.Center, modifier = Modifier.widthIn(min = 32.dp)) {
                if (label != null) {
                    // The pill stays composed but is hidden when actions is false, and is disabled
                    // while waiting or when side is set; isInFlight follows waiting.
                    ActionCapsule(
                        title = label,
                        showsArrow = filled,
                        isVisible = actions,
                        isEnabled = actions && !waiting && !side,
                        isInFlight = waiting,
                        onClick = onAction,
                    )
                }
                // the live ring while downloading
                (character.state as? AvatarLibrary.State.Downloading)?.let {
                    // Cancelling from the ring goes through onAction, the same path as the Stop
                    // Downloading accessibility action.
                    DownloadRing(
                        progress = it.fraction,
                        onClick = { onAction() },
                        enabled = actions && !side,
                        modifier = Modifier.requiredSize(34.dp),
                    )
                }
            }
        }

        // the "In Use" capsule
        if (selected) {
            // The badge sits at the top-start corner with its own translucent black background, so
            // it stays readable over light covers.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .padding(start = 14.dp, top = 14.dp)
                    .clip(RoundedCornerShape(13.dp))
                    .background(Color.Black.copy(alpha = 0.32f))
                    .padding(start = 9.dp, top = 5.dp, end = 10.dp, bottom = 5.dp),
            ) {
                Icon(
                    IosGlyphs.checkmarkSmallBold,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(11.dp),
                )
                Text(
                    text = lookup("In Use"),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 14.33.sp,
                )
            }
        }

        // a top-trailing ⋯ menu for deletable characters
        if (deletable) {
            // The ⋯ button is drawn after the badge, at the top-end corner, so the two never
            // overlap.
            Box(modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 11.17.dp, end = 12.dp)) {
                // The button can't be pressed when side is true, but the long-press route is not
                // gated on side.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.32f))
                        .clickable(role = Role.Button, enabled = !side) { menuOpen.value = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        IosGlyphs.ellipsisBold,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.size(24.dp),
                    )
                }
                IosMenu(
                    expanded = menuOpen.value,
                    onDismissRequest = { menuOpen.value = false },
                ) {
                    // The dismiss callback and the menu content share the same menuOpen flag, so
                    // either one can close the menu; the long-press menu below follows the same
                    // pattern with its own flag. The dimming Box after it is drawn last, over the
                    // pill and badges, and has no click handling of its own.
                    EllipsisDeleteMenu(character, onDelete, menuOpen, this)
                }
            }
        }
        // long-press menu
        IosMenu(
            expanded = longPressMenuOpen.value,
            onDismissRequest = { longPressMenuOpen.value = false },
        ) {
            // This menu sits outside the deletable check, but it can only open through
            // onLongClick, which is null unless the card is deletable. It shows the same delete
            // menu as the ⋯ button.
            LongPressDeleteMenu(character, onDelete, longPressMenuOpen, this)
        }

        // distance dimming: the front card is full strength
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer { alpha = (1f - focus()) * 0.28f }
                .background(crystal.grouped),
        )
    }
}
