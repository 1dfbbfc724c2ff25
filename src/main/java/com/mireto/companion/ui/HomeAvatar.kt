/*
 * Draws the home screen pet and turns touch, accessibility actions and menu picks into puppy
 * tricks and small visual reactions. HomeAvatar owns the shared state: the tap history, the pat,
 * heart and poke counters and a squash animatable. Its gesture and semantics handlers call poke,
 * petted, thank or openMenu, which play tricks through PuppyFeed and bump those counters.
 * PuppyHeart replays its fly-up each time the heart counter changes, PuppyZzz fades letters in
 * while napping, and HomePetMenu walks a path of titles through the catalogue's Perform and Look
 * trees. heartOpacity and zzzFrame are pure timing curves read inside graphicsLayer blocks, so
 * animation frames update layer properties without recomposing.
 */
package com.mireto.companion.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.Checkroom
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.data.AvatarPrefs
import com.mireto.companion.data.CharacterMenu
import com.mireto.companion.data.CharacterMenuItem
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled
import com.mireto.companion.voice.live.PuppyFeed
import com.mireto.companion.voice.live.PuppyTrick
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Length of one zzz loop in the units of the zzzLetters delays; the infinite transition covers 0
 * to 3 in 3000 ms, so one unit is one second.
 */
private const val ZZZ_LOOP = 3f
/**
 * Size the pet is laid out at before the outer box scales it to the requested size; heart, zzz and
 * squash offsets are all measured against it.
 */
private val petFull = 132.dp
private val zzzBox = DpSize(30.dp, 34.dp)

/** Font size and delay of each letter of the sleep zzz. */
private val zzzLetters = listOf(10f to 0f, 13f to 0.6f, 16f to 1.2f)

/**
 * Home screen pet: the puppy avatar with poke and pet reactions, a floating
 * heart, a sleep zzz while napping and a long-press menu.
 */
@Composable
fun HomeAvatar(app: AppModel, size: Dp, modifier: Modifier = Modifier) {
    val focus = LocalFocusManager.current
    val haptics = LocalHapticsEnabled.current
    val feedback = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val title = AvatarPrefs.characterTitle(PuppyFeed.character)
    // Read at composition for semantics and the zzz; poke reads PuppyFeed.isNapping again when it
    // runs, so it acts on the current value.
    val napping = PuppyFeed.isNapping
    // Talking goes through the Mac when the home lives there, otherwise
    // through the local voice session unless one is already running.
    val talk: (() -> Unit)? = if (app.homeOnMac) {
        // A null talk removes both the menu row and the accessibility action, either when the Mac
        // home cannot talk or when a local voice session is already active.
        if (app.canTalkOnMac) { { focus.clearFocus(); app.startLiveTalk() } } else null
    } else if (!app.voice.isActive) {
        { focus.clearFocus(); app.startVoiceHome() }
    } else null
    // Respect the system "remove animations" setting.
    val reduceMotion = remember { !ValueAnimator.areAnimatorsEnabled() }

    // The puppy stand-in covers the avatar until it reports ready, then fades out.
    var ready by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var menuPath by remember { mutableStateOf(emptyList<String>()) }
    var pokeBeats by remember { mutableIntStateOf(0) }
    var pats by remember { mutableIntStateOf(0) }
    var hearts by remember { mutableIntStateOf(0) }
    // Recent tap times for flurry detection and the last poke trick played.
    val state = remember {
        // A plain remembered object rather than snapshot state, so recording taps never triggers
        // recomposition.
        object {
            var taps = emptyList<Long>()
            var lastPoke: String? = null
        }
    }
    // 0 is rest and 1 is fully squashed; the inner graphicsLayer maps it to a drop and a shrink.
    val squash = remember { Animatable(0f) }

    val tick: () -> Unit = { if (haptics) feedback.performHapticFeedback(HapticFeedbackType.VirtualKey) }
    // Stroking the pet counts a pat and ticks, and shows a heart only when animations are enabled.
    val petted: () -> Unit = {
        pats++
        tick()
        if (!reduceMotion) hearts++
    }
    // The squash runs down and back in one coroutine; a quick second tap starts a new animateTo on
    // the same Animatable, which cancels the running one and restarts from the current value.
    val react: () -> Unit = {
        pats++
        tick()
        if (!reduceMotion) {
            pokeBeats++
            scope.launch {
                squash.animateTo(1f)
                squash.animateTo(0f)
            }
            hearts++
        }
    }
    val poke: () -> Unit = {
        if (PuppyFeed.isNapping) {
            // Taps made to wake the pet are cleared so they never count toward a flurry.
            state.taps = emptyList()
            val id = PuppyTrick.wake(PuppyFeed::has)
            state.lastPoke = id
            PuppyFeed.play(id)
        } else {
            // Keeps only the newest four tap times; a fifth tap drops the oldest.
            state.taps = (state.taps + System.currentTimeMillis()).takeLast(4)
            if (PuppyTrick.isFlurry(state.taps)) {
                state.taps = emptyList()
                // Clearing lastPoke means the next ordinary poke passes an empty string as the
                // previous trick.
                state.lastPoke = null
                PuppyFeed.play("chase-tail")
            } else {
                // The previous trick id goes back into PuppyTrick.poke on each tap, and the id it
                // returns is stored for the next one.
                val id = PuppyTrick.poke(state.lastPoke.orEmpty(), PuppyFeed::has)
                state.lastPoke = id
                PuppyFeed.play(id)
            }
        }
        react()
    }
    // The thanks trick plays only when PuppyTrick.thanks returns an id, but petted always runs.
    val thank: () -> Unit = {
        PuppyTrick.thanks(PuppyFeed::has)?.let { PuppyFeed.play(it) }
        petted()
    }
    // The haptic fires only when AvatarStageUi.present returns true.
    val fullScreen: () -> Unit = {
        if (AvatarStageUi.present("menu") && haptics) feedback.performHapticFeedback(HapticFeedbackType.VirtualKey)
    }
    // Resetting the path makes the menu always open at its top level rather than inside the last
    // submenu.
    val openMenu: () -> Unit = {
        menuPath = emptyList()
        menuOpen = true
        if (haptics) feedback.performHapticFeedback(HapticFeedbackType.LongPress)
    }

    // Greet once per process; demo modes then script the pet.
    LaunchedEffect(Unit) {
        // HomePet.greeted outlives this composition, so the greeting is skipped when the home
        // screen is composed again.
        if (!HomePet.greeted) {
            HomePet.greeted = true
            PuppyTrick.greeting(PuppyFeed::has)?.let { PuppyFeed.play(it) }
        }
        // Demo scripts; "puppynap" suspends until isNapping first becomes true, then waits six
        // seconds before poking.
        when (app.demo) {
            "avatarstagezoom", "avatarstagecharacters", "avatarstagepinch", "avatarstage" -> { delay(3000); fullScreen() }
            "puppypoke" -> { delay(5000); poke(); delay(3000); repeat(4) { poke(); delay(350) } }
            "puppynap" -> { snapshotFlow { PuppyFeed.isNapping }.first { it }; delay(6000); poke() }
        }
    }

    // The inner box ignores parent constraints at 132 dp and is scaled about its centre, for
    // example to 0.5 when size is 66 dp, so all inner offsets stay in pet units.
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        Box(
            Modifier.requiredSize(petFull)
                .graphicsLayer {
                    scaleX = size / petFull
                    scaleY = size / petFull
                }
                .pointerInput(haptics) {
                    // Tap pokes, a stroke pets, a long press opens the menu.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        var stroked = false
                        // Yields true if the finger lifts before the long-press timeout and null,
                        // turned into false, on timeout; the stroke flag can be set either way.
                        val released = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                            var change = down
                            while (change.pressed) {
                                // If the down pointer no longer appears in the event, the loop
                                // ends and the gesture counts as released.
                                change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                                if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) stroked = true
                            }
                            true
                        } ?: false
                        // A stroke wins over both tap and long press, so moving past touch slop
                        // and holding past the timeout still pets.
                        when {
                            stroked -> petted()
                            released -> poke()
                            else -> openMenu()
                        }
                    }
                }
                .semantics(mergeDescendants = true) {
                    contentDescription = title
                    role = Role.Button
                    if (napping) stateDescription = "Napping"
                    // Screen readers get the same poke and menu paths as touch, with the label
                    // switching to wake while napping.
                    onClick(label = if (napping) "wake" else "play") { poke(); true }
                    onLongClick(label = "show tricks") { openMenu(); true }
                    // listOfNotNull drops the Talk action when talk is null; Pet is always
                    // offered.
                    customActions = listOfNotNull(
                        talk?.let { fn -> CustomAccessibilityAction("Talk with $title") { fn(); true } },
                        CustomAccessibilityAction("Pet $title") { thank(); true },
                    )
                }
                .testTag("homePet"),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                Modifier.fillMaxSize().graphicsLayer {
                    val squashed = squash.value
                    // At full squash the pet drops 4% of 132 dp, about 5.3 dp, and shrinks to 92%
                    // in both axes.
                    translationY = petFull.toPx() * 0.04f * squashed
                    scaleX = 1f - squashed * 0.08f
                    scaleY = scaleX
                },
                contentAlignment = Alignment.TopStart,
            ) {
                // Goes from 1 to 0 over 250 ms once AvatarView reports ready.
                val standIn by animateFloatAsState(
                    targetValue = if (ready) 0f else 1f,
                    animationSpec = tween(250, easing = FastOutSlowInEasing),
                    label = "homeStandIn",
                )
                // The pet listens while the user is typing a draft.
                val listening = app.composerFocused && app.draft.isNotBlank()
                // touchable = false leaves all input to the outer pointerInput.
                AvatarView(
                    Modifier.fillMaxSize(),
                    if (listening) "listen" else "idle",
                    touchable = false,
                    onReady = { ready = true },
                )
                if (standIn > 0f) {
                    PuppyStandIn(0f, pokeBeats, Modifier.fillMaxSize().alpha(standIn))
                }
            }
            // Alternates sides with each pat: odd counts fly left, even counts fly right.
            PuppyHeart(hearts, pats % 2 == 0)
            // Places the zzz box about 86 dp from the left (132 − 15.8 − 30) and 13.2 dp down.
            PuppyZzz(napping, reduceMotion, Modifier.offset(x = petFull - petFull * 0.12f - zzzBox.width, y = petFull * 0.1f))
        }
        HomePetMenu(menuOpen, { menuOpen = false }, menuPath, { menuPath = it }, title, talk, fullScreen, { app.homeAvatar = false }, react)
    }
}

/** Long-press pet menu: talk, tricks, the character's Perform and Look submenus, full screen and hide. */
@Composable
private fun HomePetMenu(open: Boolean, close: () -> Unit, path: List<String>, go: (List<String>) -> Unit, name: String, talk: (() -> Unit)?, fullScreen: () -> Unit, hide: () -> Unit, react: () -> Unit) {
    // Without a catalogue neither the Perform and Look entries nor any category view is shown.
    val catalogue = PuppyFeed.catalogue
    IosMenu(open, close, Modifier.testTag("homePetMenu")) {
        // The first path element is the category and the rest are submenu titles, nested in order.
        val category = path.firstOrNull()
        if (category != null && catalogue != null) {
            // Each title picks the first matching submenu's children; an unknown title yields an
            // empty list from that level down.
            val node = (if (category == "Perform") CharacterMenu.perform(catalogue) else CharacterMenu.look(catalogue)).let { root ->
                path.drop(1).fold(root) { items, title -> (items.filterIsInstance<CharacterMenuItem.Submenu>().firstOrNull { it.title == title })?.children.orEmpty() }
            }
            // Inside a submenu the back row shows that submenu's title; at the category's top
            // level it shows the category name.
            val back = path.lastOrNull()?.takeIf { path.size > 1 } ?: L(category)
            IosMenuBack(back, { go(path.dropLast(1)) })
            // If any action is checked, every row reserves the check column so titles stay
            // aligned.
            val checked = node.any { it is CharacterMenuItem.Action && it.checked == true }
            node.forEachIndexed { index, item ->
                when (item) {
                    CharacterMenuItem.Divider -> {
                        // A divider is drawn only between items: never first, never last and never
                        // right after another divider.
                        if (index > 0 && index < node.lastIndex && node[index - 1] != CharacterMenuItem.Divider) IosMenuSeparator()
                    }
                    is CharacterMenuItem.Action -> {
                        // Ids under these remove prefixes are shown as destructive.
                        val destructive = item.id.startsWith("my-look:remove:") || item.id.startsWith("my-pose:remove:")
                        // Every action closes the menu and goes to PuppyFeed.perform; ids starting
                        // with "motion:" also run the squash-and-heart reaction.
                        IosMenuItem(item.title, { close(); PuppyFeed.perform(item.id); if (item.id.startsWith("motion:")) react() }, checked = item.checked == true, reservesCheck = checked, destructive = destructive)
                    }
                    is CharacterMenuItem.Inactive -> IosMenuItem(item.title, {}, reservesCheck = checked, enabled = false)
                    is CharacterMenuItem.Submenu -> IosMenuItem(item.title, { go(path + item.title) }, reservesCheck = checked, submenu = true)
                }
            }
            // Ends the menu body here so the top-level items are not drawn under a category.
            return@IosMenu
        }
        // Set once any group has been written, so a separator goes only between groups and never
        // at the top.
        var wrote = false
        talk?.let { IosMenuItem(L("Talk with %@").fill(name), { close(); it() }, icon = Icons.Outlined.GraphicEq); wrote = true }
        val tricks = PuppyTrick.menu(PuppyFeed::has)
        if (tricks.isNotEmpty()) {
            if (wrote) IosMenuSeparator()
            tricks.forEach { trick ->
                IosMenuItem(trick.title, { close(); PuppyFeed.play(trick.id); react() }, icon = trickIcons[trick.id])
            }
            wrote = true
        }
        if (catalogue != null) {
            if (wrote) IosMenuSeparator()
            IosMenuItem(L("Perform"), { go(listOf("Perform")) }, icon = IosGlyphs.figureDance, submenu = true)
            IosMenuItem(L("Look"), { go(listOf("Look")) }, icon = Icons.Outlined.Checkroom, submenu = true)
            wrote = true
        }
        if (wrote) IosMenuSeparator()
        IosMenuItem(L("Full Screen"), { close(); fullScreen() }, icon = Icons.Outlined.OpenInFull)
        IosMenuItem(L("Hide %@").fill(name), { close(); hide() }, icon = Icons.Outlined.VisibilityOff)
    }
}

// Heart pink, lighter on dark backgrounds.
private fun petPink(dark: Boolean): Color = Color(if (dark) 0xFFF472B6 else 0xFFEC4899)

/**
 * Hearts is a trigger counter: zero shows nothing, and each new value cancels the running effect
 * and starts a fresh flight. The progress animatable starts at 1, where heartOpacity gives 0, so
 * nothing shows before the first flight. The side is set only when a flight starts, so it stays
 * fixed for the whole flight. The scale pops to 1.4, settles to 1.2 and runs in parallel with the
 * 850 ms linear progress, which the layer eases for height and opacity.
 */
@Composable
private fun BoxScope.PuppyHeart(hearts: Int, right: Boolean) {
    // Treats the theme as dark when the background's red channel is below half.
    val dark = LocalCrystal.current.background.red < 0.5f
    val progress = remember { Animatable(1f) }
    val scale = remember { Animatable(1f) }
    var side by remember { mutableStateOf(right) }
    LaunchedEffect(hearts) {
        if (hearts == 0) return@LaunchedEffect
        side = right
        // Pop the heart, then let it settle while it flies up.
        launch {
            scale.snapTo(1f)
            scale.animateTo(1.4f)
            scale.animateTo(1.2f)
        }
        progress.snapTo(0f)
        progress.animateTo(1f, tween(850, easing = LinearEasing))
    }
    if (hearts == 0) return
    Icon(
        Icons.Filled.Favorite, null,
        Modifier.align(Alignment.TopCenter).offset(y = petFull * 0.14f - 2.dp).size(16.dp)
            .graphicsLayer {
                val t = progress.value
                alpha = heartOpacity(t)
                // Drifts 26 dp to the chosen side, rising 20 dp along an ease-in-out curve.
                translationX = (if (side) 26 else -26).dp.toPx()
                translationY = -20.dp.toPx() * EaseInOut.transform(t)
                scaleX = scale.value
                scaleY = scale.value
            },
        tint = petPink(dark),
    )
}

/**
 * Maps progress 0 to 1 onto 0 to 0.85 s: fade in over the first 0.1 s, hold until 0.45 s, then
 * fade out over 0.4 s. For example, t = 0.5 gives 0.425 s and full opacity, and t = 1 gives 0.85 s
 * and opacity 0.
 */
fun heartOpacity(t: Float): Float {
    val time = t * 0.85f
    return when {
        time <= 0.1f -> EaseOut.transform(time / 0.1f)
        time <= 0.45f -> 1f
        else -> 1f - EaseInOut.transform(((time - 0.45f) / 0.4f).coerceIn(0f, 1f))
    }
}

/**
 * Keeps the letters composed while they fade out after napping ends, returning early only once the
 * fade reaches zero. With still set, there is no loop and the letters sit in a fixed staircase.
 * The box clears its semantics, so screen readers ignore the decoration.
 */
@Composable
private fun PuppyZzz(napping: Boolean, still: Boolean, modifier: Modifier) {
    val dark = LocalCrystal.current.background.red < 0.5f
    val appear = animateFloatAsState(if (napping) 1f else 0f, tween(300, easing = EaseOut), label = "zzz")
    if (!napping && appear.value == 0f) return
    val ink = Color(if (dark) 0xFFA1A9B5 else 0xFF71717A)
    val loop = if (still) null else rememberInfiniteTransition(label = "zzzLoop").animateFloat(0f, ZZZ_LOOP, infiniteRepeatable(tween(3000, easing = LinearEasing)), label = "zzzTime")
    Box(modifier.size(zzzBox.width, zzzBox.height).alpha(appear.value).clearAndSetSemantics { }) {
        zzzLetters.forEach { (letterSize, delay) ->
            Text("z", Modifier.align(Alignment.BottomStart).graphicsLayer {
                if (loop == null) {
                    // Static staircase: delays 0, 0.6 and 1.2 give x offsets of 0, 4.2 and 8.4 dp
                    // and rises of 0, 6 and 12 dp.
                    translationX = 7.dp.toPx() * delay
                    translationY = -10.dp.toPx() * delay
                } else {
                    val (a, p) = zzzFrame(loop.value, delay)
                    alpha = a
                    // At full progress a letter has drifted 10 dp right and 22 dp up.
                    translationX = (10 * p).dp.toPx()
                    translationY = -22.dp.toPx() * p
                }
            }, color = ink, fontSize = letterSize.sp, fontWeight = FontWeight.SemiBold, lineHeight = (letterSize * 1.2f).sp)
        }
    }
}

/** Alpha envelope and drift progress of one zzz letter at [time] into the loop. */
fun zzzFrame(time: Float, delay: Float): Pair<Float, Float> {
    // The first letter's delay of 0 is raised to 0.001, so its window opens just after the loop
    // restarts.
    val start = delay.coerceAtLeast(0.001f)
    // Fade in over 0.3 s, hold for 0.6 s, then fade out over 0.5 s. For example, the letter with
    // delay 0.6 is fully opaque from 0.9 s to 1.5 s, and the letter with delay 1.2 is gone by 2.6
    // s, inside the 3 s loop.
    val alpha = when { time <= start -> 0f; time <= start + 0.3f -> (time - start) / 0.3f; time <= start + 0.3f + 0.6f -> 1f; time <= start + 0.3f + 0.6f + 0.5f -> 1f - (time - (start + 0.3f + 0.6f)) / 0.5f; else -> 0f }
    // The drift eases over the same 1.4 s as the alpha envelope, so a letter reaches the top of
    // its path just as it disappears.
    val progress = when { time <= start -> 0f; time <= start + 1.4f -> EaseInOut.transform((time - start) / 1.4f); else -> 1f }
    return alpha to progress
}
