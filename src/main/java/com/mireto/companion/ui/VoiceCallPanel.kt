package com.mireto.companion.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pets as FilledPets
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Autorenew
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.Chair
import androidx.compose.material.icons.outlined.CrueltyFree
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.FrontHand
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.MusicNote
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Pets
import androidx.compose.material.icons.outlined.Replay
import androidx.compose.material.icons.outlined.SelfImprovement
import androidx.compose.material.icons.outlined.Tornado
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.WavingHand
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.AvatarCovers
import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled
import com.mireto.companion.voice.live.LiveVoiceSession
import com.mireto.companion.voice.live.PuppyFeed
import com.mireto.companion.voice.live.PuppyTrick

// region VoiceCallPanel

private var demoStageShown = false

/**
 * Keys are trick ids as plain strings, with fifteen entries; a lookup with any other id gives
 * null, so callers must handle a missing icon.
 */
val trickIcons: Map<String, ImageVector> = mapOf(
    "wave" to Icons.Outlined.WavingHand,
    "sit" to Icons.Outlined.Chair,
    "give-paw" to Icons.Outlined.Pets,
    "roll-over" to Icons.Outlined.Autorenew,
    "beg" to Icons.Outlined.FrontHand,
    "chase-tail" to Icons.Outlined.Tornado,
    "hip-hop-dance" to Icons.Outlined.MusicNote,
    "backflip" to Icons.Outlined.Replay,
    "nap" to Icons.Outlined.Bedtime,
    "heart-gesture" to Icons.Outlined.FavoriteBorder,
    "pounce" to Icons.Outlined.CrueltyFree,
    "paw-bat" to Icons.Filled.FilledPets,
    "groom" to Icons.Outlined.AutoAwesome,
    "arch-stretch" to Icons.Outlined.SelfImprovement,
    "slow-blink" to Icons.Outlined.Visibility,
)

/** Band overhang above the card. */
private val overhang = 80.dp
/** Top of the status line, measured from the character box's anchor. */
private val onCard = 180.dp
/** Character layout height. */
private val characterHeight = 260.dp
/** Inset of the character box from each side. */
private val sideInset = 72.dp
/**
 * Extra space above the character inside the avatar canvas, so the canvas is 60 + 260 = 320dp
 * tall.
 */
private val headroom = 60.dp
/** Largest diameter of the stand-in circle. */
private val pawMaxDiameter = 240.dp

/**
 * Measures the child at a fixed [height], [inset] from each side, and places
 * it at [top]; the modifier itself takes the parent's full size.
 */
private fun Modifier.panelBox(top: Dp, height: Dp, inset: Dp) = layout { measurable, constraints ->
    val px = inset.roundToPx()
    // The inset is taken from both sides, e.g. maxWidth 400px with a 72dp inset at density 2
    // leaves 400 - 288 = 112px; a parent narrower than twice the inset gives 0 instead of a
    // negative width.
    val width = (constraints.maxWidth - px * 2).coerceAtLeast(0)
    // The fixed constraints ignore the parent's minimum and maximum height, so the child can
    // extend beyond the parent, as the character box does with its negative top.
    val p = measurable.measure(Constraints.fixed(width, height.roundToPx()))
    // Reporting the parent's full size keeps the child from changing the panel's layout; only the
    // placement offset moves it.
    layout(constraints.maxWidth, constraints.maxHeight) { p.place(px, top.roundToPx()) }
}

/** Measures the child [sides] wider on each side and [below] taller, while
 *  reporting the parent's size. */
private fun Modifier.bleed(sides: Dp, below: Dp) = layout { measurable, constraints ->
    val extra = sides.roundToPx()
    // With sides 1dp at density 2, the child is maxWidth + 4px wide and 120dp taller than the
    // panel, so the card's bottom edge and bottom corners fall outside the panel.
    val p = measurable.measure(Constraints.fixed(constraints.maxWidth + extra * 2, constraints.maxHeight + below.roundToPx()))
    // Shifting left by the extra width centres the wider child, so it overhangs equally on both
    // sides.
    layout(constraints.maxWidth, constraints.maxHeight) { p.place(-extra, 0) }
}

/**
 * The avatar canvas: full width, [headroom] + [characterHeight] tall, placed
 * above the panel by its height plus the [overhang] and [headroom]. It takes
 * no height in the layout itself.
 */
private fun Modifier.callCanvas(panelHeight: Dp) = layout { measurable, constraints ->
    val width = constraints.maxWidth
    // The canvas is measured at the full incoming width and at exactly headroom + characterHeight,
    // whatever the constraints allow.
    val p = measurable.measure(Constraints.fixed(width, (headroom + characterHeight).roundToPx()))
    // A zero reported height means the canvas adds nothing to the caller's layout; e.g. with a
    // 200dp panel it is placed 200 + 80 + 60 = 340dp above its own slot.
    layout(width, 0) { p.place(0, -(panelHeight + overhang + headroom).roundToPx()) }
}

/**
 * The in-call panel: a card with the call controls, the puppy's tap area and
 * the status line, and the avatar drawn above it.
 */
@Composable
fun VoiceCallPanel(
    voice: LiveVoiceSession,
    type: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val crystal = LocalCrystal.current
    ios
    // Treats a background whose red channel is under half as dark mode, which controls whether the
    // card gets a shadow.
    val dark = crystal.background.red < 0.5f
    val t = rememberLookup()
    val haptic = LocalHapticFeedback.current
    val hapticsOn = LocalHapticsEnabled.current
    // The trailing Unit gives the lambda a () -> Unit type, so it can be passed as the tap
    // callback below; it does nothing when haptics are off.
    val tap = { if (hapticsOn) haptic.performHapticFeedback(HapticFeedbackType.VirtualKey); Unit }
    // Only an active phase enables the keyboard and share buttons.
    val active = voice.phase == LiveVoiceSession.Phase.active
    // Naps are turned off while the panel is in composition; the disposal result returned on the
    // next line runs when the panel leaves.
    DisposableEffect(Unit) {
        PuppyFeed.allowNaps(false)
        NapsAllowedOnDispose()
    }
    LaunchedEffect(voice) {
        // snapshotFlow re-emits whenever isSpeaking or the output level changes and emits 0 while
        // silent; the effect restarts if a different session is passed.
        snapshotFlow { if (voice.isSpeaking) voice.levels.output else 0f }
            .collect(LevelCollector)
    }
    // The previous trick id, passed back into PuppyTrick.poke on each tap.
    val lastTrick = remember { mutableStateOf<String?>(null) }
    val hideStandIn = remember { mutableStateOf(false) }
    // Counts taps on the character; PuppyStandIn restarts its hop animation each time this
    // changes.
    val hops = remember { mutableIntStateOf(0) }
    // The bottom system inset is converted from pixels to dp before VoiceCallFrame.height turns it
    // into the panel height, which the canvas offset also uses.
    val density = LocalDensity.current
    /** Panel height, including the system's bottom inset. */
    val panelHeight = VoiceCallFrame.height(with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }.value).dp
    val dim = if (voice.isMuted) 0.55f else 1f

    val context = LocalContext.current
    // The library is looked up again only when the context changes.
    val avatarLibrary = remember(context) { AvatarLibrary.shared(context) }
    val openSettings = AvatarStageUi.openSettings
    val switching = remember { mutableStateOf(false) }
    /** Whether the puppy's long-press switch menu is open. */
    val puppyMenu = remember { mutableStateOf(false) }
    // Haptic feedback fires only when the stage reports that it opened.
    val openStage = { if (AvatarStageUi.present("call", voice)) tap() }
    LaunchedEffect(Unit) {
        AvatarStageUi.demo
    }

    // Top-start alignment with no other arrangement means every child below sets its own position,
    // through padding or the layout modifiers.
    Box(modifier.fillMaxWidth().height(panelHeight).testTag("voiceCallPanel"), Alignment.TopStart) {
        // ── The card ──
        // It bleeds 1dp past the sides and 120dp below the panel; the shadow
        // is drawn in light mode only.
        val cardShape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
        // The shadow comes before clip so it is drawn outside the clipped shape; its spot color is
        // transparent, so only the ambient shadow shows.
        Box(
            Modifier
                .bleed(1.dp, 120.dp)
                .then(if (dark) Modifier else Modifier.shadow(8.dp, cardShape, ambientColor = Color(0xFF18181B), spotColor = Color.Transparent))
                .clip(cardShape)
                .background(crystal.card)
                .border(1.dp, crystal.stroke, cardShape)
                .testTag("callCard"),
        )

        // ── Left column: keyboard and share buttons ──
        val keyLabel = t("Type a message")
        // Disabled outside the active phase; the 0.35 alpha is the only visual cue, and the click
        // label and content description share the same text.
        Box(
            Modifier.padding(start = 14.dp, top = 8.dp)
                .size(44.dp).clip(CircleShape)
                .clickable(enabled = active, onClickLabel = keyLabel, role = Role.Button) { tap(); type() }
                .semantics { contentDescription = keyLabel }
                .alpha(if (active) 1f else 0.35f).testTag("callKeyboard"),
            Alignment.Center,
        ) { Icon(Icons.Outlined.Keyboard, null, Modifier.size(22.dp), tint = crystal.secondary) }

        // The left-column buttons sit on a 48dp stride (tops 8, 56, 104 and 152dp), which is a
        // 44dp button plus a 4dp gap.
        CallShareButton(
            camera = false, enabled = active, tap = tap,
            modifier = Modifier.padding(start = 14.dp, top = 56.dp),
        )
        CallShareButton(
            camera = true, enabled = active, tap = tap,
            modifier = Modifier.padding(start = 14.dp, top = 104.dp),
        )

        // ── Switch Avatar button and its popover ──
        val switchEnabled = voice.phase != LiveVoiceSession.Phase.closing
        // Unlike the keyboard and share buttons, switching stays enabled in every phase except
        // closing.
        val switchLabel = t("Switch Avatar")
        // The popover is a child of this Box, so it is anchored to the switch button rather than
        // to the whole panel.
        Box(Modifier.padding(start = 14.dp, top = 152.dp), Alignment.TopStart) {
            Box(
                Modifier.size(44.dp).clip(CircleShape)
                    .clickable(enabled = switchEnabled, onClickLabel = switchLabel, role = Role.Button) {
                        tap()
                        // Opening only sets the flag; the popover's onDismiss clears it again.
                        switching.value = true
                    }
                    .semantics { contentDescription = switchLabel }
                    .alpha(if (switchEnabled) 1f else 0.35f)
                    .testTag("callSwitchAvatar"),
                Alignment.Center,
            ) { Icon(Icons.Outlined.People, null, Modifier.size(22.dp), tint = crystal.secondary) }

            AvatarSwitchPopover(
                expanded = switching.value,
                onDismiss = { switching.value = false },
                library = avatarLibrary,
                openSettings = openSettings,
            )
        }

        // ── The character box: stand-in, tap/long-press area and switch menu ──
        Box(Modifier.panelBox(-overhang, characterHeight, sideInset).testTag("callPuppyBox"), Alignment.TopStart) {
            // Fades over 250ms once hideStandIn is set; until then the value stays at 1.
            val standIn by animateFloatAsState(
                if (hideStandIn.value) 0f else 1f,
                tween(250, easing = FastOutSlowInEasing), label = "standIn",
            )
            // Shown until the avatar is ready; bounces with the output
            // level while speaking.
            if (standIn > 0f) {
                PuppyStandIn(
                    bounce = if (voice.isSpeaking) minOf(1f, voice.levels.output * 1.3f) else 0f,
                    hops = hops.intValue,
                    modifier = Modifier.fillMaxSize().alpha(standIn * dim).testTag("callPuppyStandIn"),
                )
            }

            // Tap pokes the puppy with a trick; long press opens the switch
            // menu.
            val label = voice.isSpeaking
            val puppyName = VoiceCallStatus.name
            val stop = t("Stops the reply")
            val sheetInteractions = remember { MutableInteractionSource() }
            val showMenu = { tap(); puppyMenu.value = true }
            // The order matters: speech is stopped first, then the trick is chosen from the last
            // one, with null passed as an empty string, and only tricks that PuppyFeed::has
            // accepts. Then it is played, and the hop counter bumps.
            val poke = {
                // Poking stops the puppy mid-sentence.
                if (voice.isSpeaking) voice.stopSpeaking()
                val trick = PuppyTrick.poke(lastTrick.value.orEmpty(), PuppyFeed::has)
                lastTrick.value = trick
                PuppyFeed.play(trick)
                hops.intValue++
                tap()
            }
            // With no indication, the tap area draws no ripple over the character; its interaction
            // source is kept across recompositions.
            Box(
                Modifier.fillMaxSize().combinedClickable(
                    interactionSource = sheetInteractions, indication = null,
                    onLongClickLabel = t("Switch Avatar"), onLongClick = showMenu,
                    onClick = poke,
                ).semantics {
                    this.contentDescription = puppyName
                    this.role = Role.Button
                    // While speaking, the state description tells screen-reader users that a tap
                    // stops the reply, matching what poke does.
                    if (label) this.stateDescription = stop
                }.testTag("callPuppy"),
            )

            // The long-press menu is a child of the character box, so it opens anchored there,
            // apart from the left-column popover.
            AvatarSwitchMenu(
                expanded = puppyMenu.value, onDismiss = { puppyMenu.value = false },
                library = avatarLibrary, openSettings = openSettings,
            )
        }

        // On-card label: fixed 28dp frame, bars ↔ status line crossfade.
        val statusText = VoiceCallStatus.text(voice, t)
        val showBars = VoiceCallStatus.showsBars(voice)
        // Zero shows the text and 1 shows the bars; the text's alpha uses 1 - mix, so the two swap
        // over 150ms.
        val mix by animateFloatAsState(if (showBars) 1f else 0f, tween(150), label = "callLine")
        // The status frame's top (180dp) is the character box's bottom, -80 + 260, so the line
        // sits just under the character.
        Box(
            Modifier.panelBox(onCard, 28.dp, sideInset)
                .semantics { contentDescription = statusText }
                .testTag("callStatus"),
            Alignment.Center,
        ) {
            // Inner semantics are cleared so screen readers hear only the outer status
            // description, not the text or bars again.
            Crossfade(
                statusText,
                Modifier.fillMaxWidth().alpha(1f - mix).clearAndSetSemantics { },
                tween(150), label = "callStatusText",
            ) { line ->
                Text(
                    line, Modifier.fillMaxWidth(), color = crystal.secondary,
                    fontSize = 14.sp, textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
                    style = TextStyle(fontFeatureSettings = "tnum"),
                )
            }
            // Drawn over the text in the same centred frame; when mix is 0 it is fully
            // transparent.
            VoiceBars(voice, Modifier.alpha(mix).clearAndSetSemantics { })
        }

        // Call controls in the card's top-right corner.
        CallControlColumn(
            voice = voice, place = CallControlColumn.Place.Panel, tap = tap,
            resize = openStage,
            modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 12.dp),
        )
    }

    // The avatar is drawn above the card (see [callCanvas]); its card area
    // is known once the canvas width has been measured.
    val canvasWidth = remember { mutableIntStateOf(0) }
    // Null until the first size report, because the width starts at 0; it is computed again when
    // the width or density changes.
    val card = remember(canvasWidth.intValue, density) {
        if (canvasWidth.intValue > 0) VoiceCallFrame.area(with(density) { canvasWidth.intValue.toDp() }.value) else null
    }
    // Hide the stand-in once the avatar is ready.
    val settled = { hideStandIn.value = true; Unit }
    // Emitted outside the card Box, so callCanvas positions it relative to where the caller places
    // this composable.
    AvatarView(
        modifier = Modifier.callCanvas(panelHeight).onSizeChanged { canvasWidth.intValue = it.width }.testTag("callCanvas"),
        alpha = dim, bust = VoiceCallFrame.CHIN_LINE,
        area = card,
        onReady = settled,
    )
}

@Composable
fun PuppyStandIn(bounce: Float, hops: Int, modifier: Modifier) {
    val crystal = LocalCrystal.current
    val context = LocalContext.current
    val character = PuppyFeed.character
    val avatarsVersion by AvatarCovers.changed.collectAsState()
    // Collecting the covers' change signal as state makes the cover load again when covers change,
    // not only when the character does.
    val cover = remember(character, avatarsVersion) { CharacterCovers.cover(context, character) }
    // Scales the circle by up to 12%, e.g. bounce 1 gives 1.12, over 100ms; graphicsLayer scaling
    // does not affect layout.
    val breath by animateFloatAsState(1f + 0.12f * bounce, tween(100, easing = FastOutSlowInEasing), label = "standInBounce")
    // A poke makes the paw hop and settle.
    val hop = remember { Animatable(0f) }
    // Keyed on the counter, so each tap cancels any hop still running and starts a new one.
    LaunchedEffect(hops) {
        // Skips the first composition, when no tap has happened yet.
        if (hops != 0) {
            // The offset is in dp and negative, so the circle rises 14dp before the spring brings
            // it back to 0.
            hop.animateTo(-14f, tween(180, easing = FastOutSlowInEasing))
            hop.animateTo(0f, spring(Spring.DampingRatioMediumBouncy, Spring.StiffnessMedium))
        }
    }
    // The circle takes the smaller axis of the measured box, capped at
    // [pawMaxDiameter].
    BoxWithConstraints(modifier.clearAndSetSemantics { }, Alignment.Center) {
        // In the 260dp character box on a 360dp-wide screen, the width is 360 - 144 = 216dp, so
        // the circle is 216dp; on wider screens it reaches the 240dp cap.
        val natural = minOf(maxWidth, maxHeight, pawMaxDiameter)
        // The offset lambda reads the hop value at placement, so the hop moves the circle without
        // recomposing it.
        Box(
            Modifier
                .offset { IntOffset(0, hop.value.dp.roundToPx()) }
                .graphicsLayer { scaleX = breath; scaleY = breath }
                .size(natural).clip(CircleShape).background(crystal.raised),
            Alignment.Center,
        ) {
            // Without a cover image, a paw icon on the raised color fills the circle.
            if (cover != null) Image(cover, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Icon(Icons.Filled.FilledPets, null, Modifier.size(44.dp), tint = crystal.text)
        }
    }

}

@Composable
fun VoiceBars(voice: LiveVoiceSession, modifier: Modifier) {
    val crystal = LocalCrystal.current
    val speaking = voice.isSpeaking
    // All bar state comes from VoiceCallStatus.barLevel; this composable only draws it.
    val level = VoiceCallStatus.barLevel(voice.phase, voice.isMuted, speaking, voice.levels.output, voice.levels.input)
    // The bars use the text color while the puppy speaks and a fainter color otherwise.
    val color = if (speaking) crystal.text else ios.faint
    Row(modifier.height(28.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each height gets its own 120ms animation state, tracked by its index in the list.
        VoiceCallStatus.barHeights(level).forEachIndexed { i, h ->
            val bar by animateDpAsState(h.dp, tween(120, easing = FastOutSlowInEasing), label = "bar$i")
            // Bars are 4dp wide with 4dp spacing and are centred vertically in the 28dp row.
            Box(Modifier.size(width = 4.dp, height = bar).clip(RoundedCornerShape(2.dp)).background(color))
        }
    }
}
// endregion
