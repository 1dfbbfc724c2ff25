/*
 * Draws the call's vertical pill of round controls and routes each tap to the live voice session,
 * the share, stage and sheet helpers, or the avatar feed. CallControlColumn works out from the
 * session phase whether the non-End controls show and whether they accept input, then draws each
 * control from CallControlColumn.controls through ColumnButton. PerformButton and LookButton each
 * keep their own open flag and a stack of submenu titles, and CharacterMenuItems walks that stack
 * to draw one level of a nested catalogue menu. Picked actions go to PuppyFeed.perform, and the
 * host's tap callback fires on most interactions, including mute changes made anywhere.
 */
package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.outlined.ClosedCaption
import androidx.compose.material.icons.outlined.CloseFullscreen
import androidx.compose.material.icons.outlined.CropFree
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.mireto.companion.data.AvatarSheet
import com.mireto.companion.data.CharacterMenu
import com.mireto.companion.data.CharacterMenuItem
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.voice.live.LiveVoiceSession
import com.mireto.companion.voice.live.PuppyFeed
import com.mireto.companion.voice.live.PuppyTrick

/** The call's control column: End always, the other controls animating in while the call is live. */
@Composable
fun CallControlColumn(
    voice: LiveVoiceSession?,
    place: CallControlColumn.Place,
    tap: () -> Unit,
    resize: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The theme counts as dark when its background's red channel is under half; for example, red
    // 0.1 gives dark = true, and End then uses the first of its two fill colours.
    val c = LocalCrystal.current
    val dark = c.background.red < 0.5f
    val lookup = rememberLookup()
    val phase = voice?.phase
    // The last `live` value seen while not restoring: a call that was live and has gone
    // idle keeps its controls shown.
    var wasLive by remember { mutableStateOf<Boolean?>(null) }
    // wasLive starts null, so the first composition never counts as restoring. Trace: while
    // active, SideEffect stores wasLive = true; when the phase drops to idle, restoring becomes
    // true, the controls stay visible, and End is disabled.
    val restoring = wasLive == true && phase == LiveVoiceSession.Phase.idle
    // busy disables every control except End, both while closing and while restoring.
    val busy = phase == LiveVoiceSession.Phase.closing || restoring
    // With no session, live is true, so a column without a voice session shows all of its
    // controls.
    val live = voice == null ||
        phase == LiveVoiceSession.Phase.active ||
        phase == LiveVoiceSession.Phase.closing
    val visible = restoring || live
    // SideEffect runs after each successful composition. It skips the update while restoring, so
    // wasLive stays true for as long as the phase stays idle. Any other phase clears or sets it
    // again from live.
    SideEffect { if (!restoring) wasLive = live }
    // Without a session the column reads as unmuted.
    val muted = voice?.isMuted ?: false
    // A change of mute state counts as a tap on the column.
    var wasMuted by remember { mutableStateOf(muted) }
    // Keyed on muted, so this runs once on entry, where wasMuted already equals muted and no tap
    // fires. After that it runs once per change, whether the change came from the Mute button or
    // from the session itself.
    LaunchedEffect(muted) {
        if (wasMuted != muted) tap()
        wasMuted = muted
    }

    // These three values are read once per composition. hasLooks gates whether Look may appear,
    // performSheet picks between Perform's sheet mode and menu mode, and viewChanged gates Reset.
    val hasLooks = CallControlColumn.hasLooks()
    val performSheet = CallControlColumn.performOpensSheet(place)
    val viewChanged = PuppyFeed.viewChanged

    // The column is 56dp wide and its buttons are 44dp, which leaves 6dp on each side. With
    // CircleShape, the clip rounds the ends into a pill.
    Column(
        modifier = modifier
            .width(56.dp)
            .clip(CircleShape)
            .background(c.card)
            .border(1.dp, c.stroke, CircleShape)
            .padding(vertical = 6.dp)
            .testTag("callControls"),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The first control gets no top gap; each later one gets 4dp above it.
        CallControlColumn.controls(place, voice != null).forEachIndexed { index, control ->
            val spacing = if (index == 0) Modifier else Modifier.padding(top = 4.dp)
            // End sits outside AnimatedVisibility, so it never animates. It is only disabled while
            // restoring, not while closing.
            if (control == CallControlColumn.Control.End) {
                // End stays put while the other controls fold in and out around it.
                ColumnButton(
                    label = lookup("End voice chat"),
                    enabled = !restoring,
                    tag = "callEnd",
                    onClick = remember(voice) { { voice?.endFromControls() } },
                    modifier = spacing,
                    fill = Color(if (dark) 0xFFEF4444 else 0xFFDC2626),
                ) { Icon(Icons.Filled.CallEnd, null, Modifier.size(26.dp), tint = Color.White) }
            } else {
                // One spring drives both the height change on enter and on exit; the fades use
                // their defaults.
                val bundleIn = spring<IntSize>(dampingRatio = 0.9f, stiffness = 400f)
                val enter = expandVertically(bundleIn) + fadeIn()
                val exit = shrinkVertically(bundleIn) + fadeOut()
                // Look also needs hasLooks, so it folds away when there are no looks even while
                // the call is live.
                AnimatedVisibility(
                    visible = visible && (
                        control != CallControlColumn.Control.Look || hasLooks
                    ),
                    enter = enter,
                    exit = exit,
                ) {
                    Box(spacing, contentAlignment = Alignment.TopStart) {
                        when (control) {
                            // End was already drawn above; this empty branch only keeps the when
                            // exhaustive.
                            CallControlColumn.Control.End -> {}
                            // The button fills with the primary colour while muted, and its icon
                            // and label switch to match.
                            CallControlColumn.Control.Mute -> ColumnButton(
                                label = lookup(if (muted) "Unmute" else "Mute"),
                                enabled = !busy,
                                tag = "callMute",
                                onClick = remember(voice) { { voice?.toggleMute() } },
                                fill = if (muted) c.primary else Color.Transparent,
                            ) {
                                Icon(
                                    imageVector = if (muted) Icons.Filled.MicOff else Icons.Filled.Mic,
                                    contentDescription = null,
                                    modifier = Modifier.size(24.dp),
                                    tint = if (muted) c.onPrimary else c.text,
                                )
                            }
                            // Screen and Camera share one branch. A null shares value counts as
                            // inactive for both.
                            CallControlColumn.Control.Screen, CallControlColumn.Control.Camera -> {
                                val isCamera = control == CallControlColumn.Control.Camera
                                val shares = CallShareUi.shares
                                val active = if (isCamera) shares?.isCamera == true
                                    else shares?.isScreen == true
                                ColumnButton(
                                    label = callShareLabel(isCamera, active),
                                    enabled = !busy,
                                    tag = if (isCamera) "callCamera" else "callScreen",
                                    onClick = remember(isCamera, tap) {
                                        { if (isCamera) CallShareUi.tapCamera(tap) else CallShareUi.tapScreen(tap) }
                                    },
                                    fill = if (active) c.primary else Color.Transparent,
                                ) {
                                    CallShareGlyph(isCamera, active, false)
                                }
                            }
                            // The Place.Panel case offers full screen; any other place offers to
                            // leave it. Both call the same resize callback.
                            CallControlColumn.Control.Size -> {
                                // At the panel this opens full screen; in full screen it leaves it.
                                val fullscreen = place == CallControlColumn.Place.Panel
                                ColumnButton(
                                    label = if (fullscreen) lookup("Full Screen")
                                    else lookup("Exit Full Screen"),
                                    enabled = !busy,
                                    tag = "callSize",
                                    onClick = resize,
                                ) {
                                    Icon(
                                        if (fullscreen) Icons.Outlined.OpenInFull
                                        else Icons.Outlined.CloseFullscreen,
                                        null,
                                        Modifier.size(20.dp),
                                        tint = c.text,
                                    )
                                }
                            }
                            CallControlColumn.Control.Captions -> {
                                // Without a session, captions read as on.
                                val captions = voice?.showsCaptions ?: true
                                ColumnButton(
                                    label = lookup("Captions"),
                                    enabled = !busy,
                                    tag = "callCaptions",
                                    onClick = remember(voice, tap) {
                                        {
                                            // The tap still fires when there is no session, even
                                            // though there is nothing to toggle.
                                            if (voice != null) voice.showsCaptions = !voice.showsCaptions
                                            tap()
                                        }
                                    },
                                    value = if (captions) L("On") else L("Off"),
                                ) {
                                    Icon(
                                        if (captions) Icons.Filled.ClosedCaption else Icons.Outlined.ClosedCaption,
                                        null,
                                        Modifier.size(22.dp),
                                        tint = if (captions) c.text else c.secondary,
                                    )
                                }
                            }
                            // Switch which character answers, from the call.
                            CallControlColumn.Control.Characters -> ColumnButton(
                                label = lookup("Switch Avatar"),
                                enabled = !busy,
                                tag = "callCharacters",
                                onClick = remember(tap) {
                                    {
                                        tap()
                                        // The tap comes first; the sheet then toggles with the
                                        // Characters tab chosen.
                                        AvatarStageUi.sheet.toggle(AvatarSheet.Tab.Characters)
                                    }
                                },
                            ) {
                                Icon(Icons.Outlined.People, null, Modifier.size(22.dp), tint = c.text)
                            }
                            // Perform keeps its own menu state inside PerformButton; only enabled,
                            // the sheet mode and tap pass down.
                            CallControlColumn.Control.Perform -> PerformButton(
                                enabled = !busy,
                                sheet = performSheet,
                                tap = tap,
                            )
                            // Look gets no tap callback, so opening it or picking from it does not
                            // report a tap.
                            CallControlColumn.Control.Look -> LookButton(enabled = !busy)
                            CallControlColumn.Control.CloseUp -> ColumnButton(
                                label = lookup("Close-Up"),
                                enabled = !busy,
                                tag = "callCloseUp",
                                onClick = remember(tap) {
                                    {
                                        tap()
                                        PuppyFeed.closeup()
                                    }
                                },
                            ) {
                                Icon(Icons.Outlined.CropFree, null, Modifier.size(22.dp), tint = c.text)
                            }
                            // Reset — back to the resting view; only enabled once the view has moved.
                            CallControlColumn.Control.Reset -> ColumnButton(
                                label = lookup("Reset View"),
                                enabled = !busy && viewChanged,
                                tag = "callReset",
                                onClick = remember(tap) {
                                    {
                                        tap()
                                        PuppyFeed.resetView()
                                    }
                                },
                                value = if (viewChanged) null else L("Nothing to reset"),
                            ) {
                                Icon(
                                    Icons.Outlined.Replay,
                                    null,
                                    Modifier.size(22.dp).alpha(if (viewChanged) 1f else 0.35f),
                                    tint = c.text,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Perform — motions and emotes on one button. With [sheet] it opens the avatar sheet;
 *  otherwise it lists the catalogue's perform menu, or the bundled tricks, in its own menu. */
@Composable
private fun PerformButton(enabled: Boolean, sheet: Boolean, tap: () -> Unit) {
    // The open flag and submenu stack are remembered per button instance and shared with the menu
    // drawn below it.
    val lookup = rememberLookup()
    val open = remember { mutableStateOf(false) }
    val stack = remember { mutableStateOf<List<String>>(emptyList()) }
    Box {
        ColumnButton(
            label = if (sheet) lookup("Motions, Looks & Poses") else lookup("Perform"),
            enabled = enabled,
            tag = "callPerform",
            onClick = remember(sheet, tap) {
                {
                    // In sheet mode the tap goes to the host and the avatar sheet toggles. In menu
                    // mode no tap fires on opening.
                    if (sheet) {
                        tap()
                        AvatarStageUi.sheet.toggle()
                    } else {
                        // Every open starts at the top level of the menu.
                        stack.value = emptyList()
                        open.value = true
                    }
                }
            },
        ) {
            Icon(
                IosGlyphs.figureDance,
                null,
                Modifier.size(22.dp),
                tint = LocalCrystal.current.text,
            )
        }
        // Expansion also needs !sheet, so an open flag left over from menu mode cannot show the
        // menu once sheet mode takes over.
        IosMenu(
            expanded = open.value && !sheet,
            onDismissRequest = { open.value = false },
            modifier = Modifier.testTag("callPerformMenu"),
        ) {
            // The header appears only at the top level; deeper levels show a Back row instead.
            if (stack.value.isEmpty()) IosMenuHeader(L("Perform"))
            val close = { open.value = false }
            val catalogue = PuppyFeed.catalogue
            // With no catalogue, items is empty and the fallback below decides what appears.
            val items = catalogue?.let { CharacterMenu.perform(it) }.orEmpty()
            if (items.isNotEmpty()) {
                CharacterMenuItems(
                    root = items,
                    path = stack.value,
                    go = { stack.value = it },
                    run = { action ->
                        close()
                        PuppyFeed.perform(action.id)
                    },
                )
            } else {
                // Without a catalogue, fall back to the bundled tricks.
                val hasTricks = catalogue == null && PuppyTrick.menu(PuppyFeed::has).isNotEmpty()
                if (hasTricks) {
                    // Each trick row closes the menu before playing, and its icon comes from
                    // trickIcons by the row's id.
                    PuppyTrick.menu(PuppyFeed::has).forEach { row ->
                        IosMenuItem(
                            title = lookup(row.title),
                            onClick = {
                                close()
                                PuppyFeed.play(row.id)
                            },
                            icon = trickIcons[row.id],
                        )
                    }
                } else {
                    // A disabled row with a no-op click, so the open menu is never empty.
                    IosMenuItem(L("Nothing to perform yet"), onClick = {}, enabled = false)
                }
            }
        }
    }
}

/** Look — the catalogue's outfits on one button, as a nested menu. */
@Composable
private fun LookButton(enabled: Boolean) {
    // This works like PerformButton's menu mode, but with no sheet mode and no tap callback.
    val lookup = rememberLookup()
    val open = remember { mutableStateOf(false) }
    val stack = remember { mutableStateOf<List<String>>(emptyList()) }
    Box {
        ColumnButton(
            label = lookup("Look"),
            enabled = enabled,
            tag = "callLook",
            onClick = remember {
                {
                    // Each open clears the stack, so the menu starts at its top level.
                    stack.value = emptyList()
                    open.value = true
                }
            },
        ) {
            Icon(
                Icons.Outlined.Checkroom,
                null,
                Modifier.size(22.dp),
                tint = LocalCrystal.current.text,
            )
        }
        IosMenu(
            expanded = open.value,
            onDismissRequest = { open.value = false },
            modifier = Modifier.testTag("callLookMenu"),
        ) {
            if (stack.value.isEmpty()) IosMenuHeader(L("Look"))
            // Without a catalogue, look is empty and the menu shows only its header.
            val look = PuppyFeed.catalogue?.let { CharacterMenu.look(it) }.orEmpty()
            // Picking an outfit closes the menu and sends the action id to PuppyFeed.perform, the
            // same path that Perform actions take.
            CharacterMenuItems(
                root = look,
                path = stack.value,
                go = { stack.value = it },
                run = { action ->
                    open.value = false
                    PuppyFeed.perform(action.id)
                },
            )
        }
    }
}

/** A round column button: one 44dp hit target, its label only to accessibility services. */
@Composable
private fun ColumnButton(
    label: String,
    enabled: Boolean,
    tag: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    fill: Color = Color.Transparent,
    value: String? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // Each button owns its interaction source, so the pressed state of one button never dims
    // another.
    val interaction = remember { MutableInteractionSource() }
    // Read on every composition; a press drops the whole button to 60% opacity.
    val pressed = interaction.collectIsPressedAsState().value
    // The ripple is turned off (indication = null), so the alpha change is the only press
    // feedback. The button is clipped to a circle after sizing, so the fill and hit area stay
    // within the 44dp circle.
    Box(
        modifier = modifier
            .size(columnButton)
            .alpha(if (pressed) 0.6f else 1f)
            .clip(CircleShape)
            .background(fill)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClickLabel = label,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                // The label serves as both the click label and the content description. Child
                // icons pass null descriptions, so this is the only spoken text.
                contentDescription = label
                // The state description is set only when a value is given; otherwise it is left
                // unset.
                value?.let { stateDescription = it }
            }
            .testTag(tag),
        contentAlignment = Alignment.Center,
        content = content,
    )
}

/**
 * This shared size sets the hit target, and the column's 56dp width leaves room around it.
 */
private val columnButton = 44.dp

/** The nested catalogue menu LookButton and PerformButton share: [path] names the
 *  submenus opened from [root], [go] moves to another path and [run] fires an action. */
@Composable
fun ColumnScope.CharacterMenuItems(
    root: List<CharacterMenuItem>,
    path: List<String>,
    go: (List<String>) -> Unit,
    run: (CharacterMenuItem.Action) -> Unit,
) {
    // Walk down to the level the path points at; a missing submenu leaves it empty.
    var level = root
    // Example: path ["Dance", "Slow"] finds the first submenu titled Dance in root, then the first
    // titled Slow among its children. If any title is missing, level becomes empty and stays empty
    // for the rest of the walk. With duplicate titles, the first match wins.
    for (title in path) {
        level = level.filterIsInstance<CharacterMenuItem.Submenu>()
            .firstOrNull { it.title == title }?.children.orEmpty()
    }
    // The Back row is titled with the submenu currently open, and it pops one title off the path.
    if (path.isNotEmpty()) {
        val parent = path.last()
        IosMenuBack(parent, onClick = { go(path.dropLast(1)) })
    }
    // If any action on this level is checked, every row reserves space for a check mark so that
    // titles line up.
    val checkAvailable = level.any { it is CharacterMenuItem.Action && it.checked == true }
    level.forEachIndexed { i, node ->
        when (node) {
            is CharacterMenuItem.Inactive -> IosMenuItem(
                title = node.title,
                onClick = {},
                reservesCheck = checkAvailable,
                enabled = false,
            )
            is CharacterMenuItem.Action -> {
                // Action ids with these two prefixes are drawn as destructive rows. The click
                // still goes through run like any other action.
                val canCut = node.id.startsWith("my-look:remove:") || node.id.startsWith("my-pose:remove:")
                IosMenuItem(
                    title = node.title,
                    onClick = { run(node) },
                    checked = node.checked == true,
                    reservesCheck = checkAvailable,
                    destructive = canCut,
                )
            }
            is CharacterMenuItem.Submenu -> IosMenuItem(
                title = node.title,
                onClick = { go(path + node.title) },
                reservesCheck = checkAvailable,
                submenu = true,
            )
            CharacterMenuItem.Divider -> {
                // Only between items: none at either end, and never two in a row.
                if (i > 0 && i < level.lastIndex && level[i - 1] != CharacterMenuItem.Divider) {
                    IosMenuSeparator()
                }
            }
        }
    }
}
