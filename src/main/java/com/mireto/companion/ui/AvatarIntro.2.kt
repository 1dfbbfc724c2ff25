/*
 * Drives a first-run avatar picker through four phases: loading, choosing a character, downloading
 * it, and a ready confirmation. The phase is not stored. Each composition recomputes it from the
 * library's character list and selection plus the local `downloadingId`, and every branch of the
 * UI compares against it. `primary` moves the screen forward, either by selecting a usable
 * character or by starting a download. `finish` funnels the Continue button, Not now and
 * auto-dismiss into a single `onDone` call. A custom `Layout` stacks the heading copy, the
 * carousel and the controls, and the step strip, progress card and ready card are drawn by the
 * helpers below.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.data.AvatarLibrary
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled
import kotlinx.coroutines.flow.first

/** The "Meet your Avatar" intro. One screen walks every state inline: choose
 * (pick a character), downloading (a determinate bar, cancellable), then ready.
 * When the library check ends with nothing to decide, the screen dismisses
 * itself. */
@Composable
fun AvatarIntroScreen(
    step: Int,                // this screen's index in the step strip
    steps: Int,               // total steps in the strip
    onDone: () -> Unit,       // dismiss the screen (Continue / Not now / auto-dismiss)
    modifier: Modifier = Modifier,
    library: AvatarLibrary = AvatarLibrary.shared(LocalContext.current),
) {
    val crystal = LocalCrystal.current
    val t = rememberLookup()
    val haptic = LocalHapticFeedback.current
    val hapticsEnabled = LocalHapticsEnabled.current

    // Id of the character being set up. `primary` sets it after a direct select or a started
    // download, and the `lost` effect clears it. It feeds `phase`, the carousel highlight in Ready
    // and the name lookup outside Choose.
    var downloadingId by remember { mutableStateOf<String?>(null) }
    // Size captured from the character's `Available` state when a download starts, or 0 if it was
    // in any other state. A direct select leaves the previous value in place.
    var downloadingBytes by remember { mutableLongStateOf(0L) }
    // Error shown in red under the button in Choose. Each `primary` attempt clears it first, a
    // failed `download` call sets it, and the `lost` effect fills it from `library.problem`.
    var startError by remember { mutableStateOf<String?>(null) }
    // Set only by the carousel's selection callback. It stays null until the user picks, so Choose
    // cannot proceed without a pick.
    var chosenId by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }
    // Always call the latest onDone, even from long-running effects.
    val currentOnDone by rememberUpdatedState(onDone)

    // Calls onDone at most once.
    fun finish() {
        if (done) return
        // The flag is set before the callback runs, so a re-entrant `finish` from inside `onDone`
        // (or a second tap racing auto-dismiss) returns early.
        done = true
        currentOnDone()
    }

    val characters = library.characters
    val selected = library.selected

    // Recomputed on every recomposition from the same three inputs that the auto-dismiss flow
    // reads live. Nothing else writes the phase.
    val phase = AvatarIntro.phase(characters, downloadingId, selected)
    val lost = AvatarIntro.lost(characters, downloadingId, selected)

    // The picked character dropped out of the list: step back and explain why.
    LaunchedEffect(lost) {
        // The effect is keyed on `lost`, so it only reruns when `lost` flips. The `false` run does
        // nothing, and the `true` run drops back to Choose with the library's reason as the error.
        if (!lost) return@LaunchedEffect
        downloadingId = null
        startError = library.problem
    }

    // Refresh, then dismiss on our own once the check ends with nothing to decide.
    LaunchedEffect(library) {
        // The argument is true when the library holds at most one character: for example 0 or 1
        // characters pass true, and 2 pass false.
        library.refresh(library.characters.size <= 1)
        // `snapshotFlow` re-evaluates the block whenever the snapshot state it reads changes.
        // `first { it }` suspends until the phase is Loading and the library has stopped checking,
        // then dismisses. Because the effect is keyed on `library`, a different library instance
        // restarts the refresh and the wait.
        snapshotFlow {
            // Reads `library` and `downloadingId` directly instead of the captured
            // `characters`/`selected` vals, which would be frozen at the values from when the
            // effect launched.
            AvatarIntro.phase(library.characters, downloadingId, library.selected) ==
                AvatarIntro.Phase.Loading && !library.checking
        }.first { it }
        finish()
    }

    fun primary() {
        // Loading ignores the tap. The button is not composed in that phase anyway.
        if (phase == AvatarIntro.Phase.Loading) return
        // Downloading and Ready both just dismiss. Nothing here cancels or waits for the download.
        if (phase == AvatarIntro.Phase.Downloading) { finish(); return }
        if (phase == AvatarIntro.Phase.Ready) { finish(); return }
        // Does nothing if no pick was made, or if the picked id is no longer in the current list.
        val id = chosenId ?: return
        val character = characters.firstOrNull { it.id == id } ?: return
        if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
        startError = null
        // A usable character is selected immediately and recorded as `downloadingId` without any
        // download. The bytes from the previous attempt are left as they were.
        if (character.usable) {
            library.select(id)
            downloadingId = id
            return
        }
        downloadingBytes = (character.state as? AvatarLibrary.State.Available)?.bytes ?: 0L
        // `download` reports whether it started. On false the screen stays in Choose with the
        // error text and `downloadingId` stays null.
        if (library.download(id, true)) {
            downloadingId = id
        } else {
            startError = "Couldn't start the download. Try again in Settings › Avatar."
        }
    }

    // On Choose the highlighted pick, otherwise the character being set up.
    val character = characters.firstOrNull {
        // Which id to match depends on the phase. For example, with `chosenId = "a"` and
        // `downloadingId = "b"`, Choose resolves "a" while Ready resolves "b". No match yields
        // null, and `pickedName` becomes an empty string.
        it.id == if (phase == AvatarIntro.Phase.Choose) chosenId else downloadingId
    }
    val pickedName = character?.name ?: ""

    Box(modifier.fillMaxSize().background(crystal.background)
        .statusBarsPadding().navigationBarsPadding()) {

        // The order of the three children fixes the measurable indexes used in the measure block
        // (0 copy, 1 carousel box, 2 controls). Reordering them would measure and place the wrong
        // child.
        Layout(content = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    if (phase == AvatarIntro.Phase.Ready) "Say hi to $pickedName" else "Meet your Avatar",
                    fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 33.33.sp,
                    color = crystal.text,
                    modifier = Modifier.semantics { heading() },
                )
                Text(
                    if (phase == AvatarIntro.Phase.Ready)
                        "$pickedName joins your voice chats from now on."
                    else
                        "Pick who you talk with in voice chats. You can switch anytime in Settings.",
                    fontSize = 16.sp, lineHeight = 19.33.sp, color = crystal.secondary,
                )
            }

            // The carousel stays in the tree in every phase; while loading it is
            // invisible and hidden from accessibility, with a spinner on top.
            Box(contentAlignment = Alignment.Center) {
                // In Loading an empty list is passed. The highlighted id is `downloadingId` only
                // in Ready and an empty string otherwise. Picks flow back only through the
                // trailing lambda into `chosenId`.
                CharacterCarousel(
                    if (phase == AvatarIntro.Phase.Loading) emptyList() else characters,
                    if (phase == AvatarIntro.Phase.Ready) (downloadingId ?: "") else "",
                    Modifier.then(
                        if (phase == AvatarIntro.Phase.Loading) Modifier.alpha(0f).clearAndSetSemantics {}
                        else Modifier),
                    AvatarLibrary.LEADING.first(),
                    false,
                ) { chosenId = it }
                // Outside Choose, an overlay swallows every touch into the row.
                if (phase != AvatarIntro.Phase.Choose)
                    // Consumes every pointer change in an endless loop, so the carousel cannot be
                    // scrolled or tapped outside Choose. The `Unit` key means the handler is never
                    // restarted.
                    Box(
                        Modifier.matchParentSize()
                            .pointerInput(Unit) {
                                awaitPointerEventScope {
                                    while (true) awaitPointerEvent().changes.forEach { it.consume() }
                                }
                            },
                    )
                if (phase == AvatarIntro.Phase.Loading)
                    IosSpinner(Modifier.semantics { contentDescription = "Loading" })
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                if (phase == AvatarIntro.Phase.Downloading)
                    ProgressCard(pickedName, downloadingBytes,
                        (character?.state as? AvatarLibrary.State.Downloading)?.fraction ?: 0.0,
                        lookup = t, onCancel = library::cancel)

                if (phase == AvatarIntro.Phase.Ready) ReadyCard(pickedName, t)

                if (phase != AvatarIntro.Phase.Loading) {
                    // Only in Choose does `AvatarIntro.button` supply the label and arrow flag. In
                    // the other phases the pair's `false` just hides the arrow, while the button
                    // itself stays enabled, because `enabled` below is true for any phase other
                    // than Choose.
                    val (label, enabled) = if (phase == AvatarIntro.Phase.Choose)
                        AvatarIntro.button(character, t)
                    else Pair(t("Continue"), false) // Downloading / Ready: Continue, no icon

                    CapsuleButton(
                        label, ::primary,
                        Modifier.fillMaxWidth(),
                        enabled = phase != AvatarIntro.Phase.Choose || character != null,
                        arrowGlyph = if (enabled) IosGlyphs.arrowDown else null,
                    )
                }

                if (phase == AvatarIntro.Phase.Choose) {
                    // The error text takes priority over the character note and switches the color
                    // to red. For example, after a failed start the note is replaced until the
                    // next `primary` attempt clears `startError`.
                    Text(
                        startError ?: AvatarIntro.note(character),
                        fontSize = 13.sp, lineHeight = 15.67.sp,
                        letterSpacing = smallTextTracking,
                        color = if (startError != null) crystal.red else crystal.secondary,
                        textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }) { measurables, constraints ->
            // Copy at the top, controls at the bottom, the carousel centered between them.
            val inset = 24.dp.roundToPx()
            // Example at density 1 (inset 24, top 72) with height 800, copy 100 and controls 150:
            // free = 800 − 72 − 100 − 150 − 24 = 454. A carousel 300 tall is then placed at y = 72
            // + 100 + (454 − 300) / 2 = 249, and the controls at y = 800 − 24 − 150 = 626.
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            // Copy and controls are limited to the width minus both insets, clamped at zero for
            // narrow screens.
            val loose = constraints.copy(minWidth = 0, minHeight = 0,
                maxWidth = (width - 2 * inset).coerceAtLeast(0))
            val copy = measurables[0].measure(loose)
            val controls = measurables[2].measure(loose)
            val top = inset * 3
            // Clamped so tall copy and controls leave the carousel a zero max height rather than a
            // negative one, which constraints reject.
            val free = (height - top - copy.height - controls.height - inset).coerceAtLeast(0)
            // The carousel keeps the incoming width constraint, so it can span the full width and
            // is centered horizontally, not inset like the other two children.
            val row = measurables[1].measure(constraints.copy(minWidth = 0, minHeight = 0, maxHeight = free))
            layout(width, height) {
                copy.place(inset, top)
                row.place((width - row.width) / 2, top + copy.height + (free - row.height) / 2)
                controls.place(inset, height - inset - controls.height)
            }
        }

        // Composed after the `Layout` so it draws on top of it inside the `Box`.
        StepBar(step, steps, Modifier.padding(start = 24.dp, top = 20.dp))

        // "Not now" only while there is still something to decide.
        if (phase == AvatarIntro.Phase.Loading || phase == AvatarIntro.Phase.Choose) {
            // The interaction source is remembered so pressed state survives recomposition.
            // `indication = null` removes the ripple, and the text alpha is the only press
            // feedback.
            val source = remember { MutableInteractionSource() }
            val pressed by source.collectIsPressedAsState()
            Box(Modifier.align(Alignment.TopEnd).padding(top = 4.dp, end = 12.dp).height(36.dp)
                .clip(RoundedCornerShape(8.dp)).clickable(
                    interactionSource = source, indication = null, role = Role.Button, onClick = ::finish,
                ).padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                Text("Not now", fontSize = 16.sp, fontWeight = FontWeight.Medium, lineHeight = 19.33.sp,
                    color = crystal.secondary, maxLines = 1,
                    modifier = Modifier.alpha(if (pressed) 0.3f else 1f))
            }
        }
    }
}

/** The step strip: one segment per step, filled up to the current one, read
 * out as a single "Step n of m". */
@Composable
fun StepBar(index: Int, count: Int, modifier: Modifier = Modifier) {
    val crystal = LocalCrystal.current
    val colors = ios
    // `clearAndSetSemantics` replaces the segments' semantics with a single description. The index
    // is zero-based, so index 0 with count 3 reads "Step 1 of 3".
    Row(
        modifier.clearAndSetSemantics { contentDescription = "Step ${index + 1} of $count" },
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top,
    ) {
        // Segments up to and including the index are filled. For example, index 1 with count 4
        // fills the first two, and count 0 draws nothing.
        for (i in 0 until count)
            Box(Modifier.size(18.dp, 4.dp).clip(RoundedCornerShape(2.dp)).background(
                if (i <= index) crystal.text else colors.strokeControl))
    }
}

/** The download progress card with a Cancel button. */
@Composable
private fun ProgressCard(
    name: String,
    bytes: Long,
    fraction: Double,
    lookup: (String) -> String,
    onCancel: () -> Unit,
) {
    val crystal = LocalCrystal.current
    val colors = ios
    val shape = RoundedCornerShape(18.dp)
    // The first reading snaps into place; later ones ease in.
    val laid = remember { mutableStateOf(false) }
    // Clamped before animating, so a reading such as 1.2 shows as a full bar and a negative one as
    // empty.
    val targetFraction = fraction.toFloat().coerceIn(0f, 1f)
    // `laid` is false only during the first composition, so the first value snaps into place.
    // Every later target eases over 250 ms.
    val barFraction by animateFloatAsState(
        targetValue = targetFraction,
        animationSpec = if (laid.value) tween(250) else snap(),
        label = "download",
    )
    // Runs after each successful composition, so the tween takes effect from the second reading
    // onward.
    SideEffect { laid.value = true }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(crystal.card)
            .border(1.dp, crystal.stroke, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            Text(fill(lookup("Downloading %@"), name),
                modifier = Modifier.weight(1f), fontSize = 15.sp, lineHeight = 18.sp,
                fontWeight = FontWeight.SemiBold, color = crystal.text, maxLines = 1)
            Text(AvatarIntro.amount(bytes, fraction), fontSize = 15.sp, lineHeight = 18.sp,
                color = crystal.secondary, maxLines = 1)
        }
        // The lambda reads the animated value, so bar progress follows `barFraction` rather than
        // the raw fraction.
        LinearProgressIndicator(
            progress = { barFraction },
            modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape)
                .semantics { contentDescription = lookup("Download progress") },
            color = crystal.primary, trackColor = colors.neutralFill, strokeCap = StrokeCap.Round,
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(fill(lookup("Keeps going in the background. %@ takes over when ready."), name),
                modifier = Modifier.weight(1f), fontSize = 13.sp, lineHeight = 15.67.sp,
                letterSpacing = smallTextTracking, color = crystal.secondary)
            // A small capsule button, dimmed while pressed.
            val source = remember { MutableInteractionSource() }
            val pressed by source.collectIsPressedAsState()
            // Tapping calls `onCancel` directly. This card keeps no state about the cancel itself.
            Text("Cancel", fontSize = 13.sp, lineHeight = 15.67.sp, fontWeight = FontWeight.Medium,
                color = crystal.text, maxLines = 1,
                modifier = Modifier.alpha(if (pressed) 0.8f else 1f).clip(CircleShape)
                    .background(colors.controlFill)
                    .clickable(interactionSource = source, indication = null,
                        role = Role.Button, onClick = onCancel)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}

/** The confirmation card shown once the avatar is ready. */
@Composable
private fun ReadyCard(name: String, lookup: (String) -> String) {
    val crystal = LocalCrystal.current
    // Dark backgrounds get a lighter green disc with a black check.
    val dark = crystal.background.red < 0.5f
    val green = if (dark) Color(0xFF59D499) else Color(0xFF15803D)
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(ios.greenFill)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(30.dp).clip(CircleShape).background(green),
            contentAlignment = Alignment.Center) {
            Icon(IosGlyphs.checkmark, contentDescription = null, Modifier.size(17.dp),
                tint = if (dark) Color.Black else Color.White)
        }
        Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Text(fill(lookup("%@ is your Avatar"), name), fontSize = 15.sp, lineHeight = 18.sp,
                fontWeight = FontWeight.SemiBold, color = crystal.text)
            Text(lookup("Change it anytime in Settings › Avatar"), fontSize = 13.sp, lineHeight = 15.67.sp,
                letterSpacing = smallTextTracking, color = crystal.secondary)
        }
    }
}
