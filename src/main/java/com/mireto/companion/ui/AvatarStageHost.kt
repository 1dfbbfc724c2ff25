package com.mireto.companion.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mireto.companion.data.AvatarPrefs
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled
import com.mireto.companion.voice.live.LiveVoiceSession
import com.mireto.companion.voice.live.PuppyFeed
import com.mireto.companion.voice.live.PuppyTrick
import kotlinx.coroutines.flow.first

/**
 * The avatar stage over the whole app while [AvatarStageUi] presents it: the avatar on its own
 * stage page, the call's control rail, and the Characters / Motions / Looks / Poses sheet.
 * [onEditAvatar] opens the avatar settings; the switch menus reach it through
 * [AvatarStageUi.openSettings].
 */
@Composable
fun AvatarStageHost(onEditAvatar: () -> Unit) {
    val activity = LocalActivity.current
    DisposableEffect(onEditAvatar) {
        AvatarStageUi.openSettings = onEditAvatar
        AvatarStageHostDispose(activity)
    }
    val presentation = AvatarStageUi.current ?: return
    AvatarStageScreen(presentation)
}

/** One presentation of the stage; it closes itself once the call it was opened from ends. */
@Composable
private fun AvatarStageScreen(presentation: AvatarStageUi.Presentation) {
    val crystal = LocalCrystal.current
    val density = LocalDensity.current
    val feedback = LocalHapticFeedback.current
    val haptics = LocalHapticsEnabled.current
    val voice = presentation.voice
    val sheet = AvatarStageUi.sheet
    val tap = { if (haptics) feedback.performHapticFeedback(HapticFeedbackType.VirtualKey); Unit }
    val lastPoke = remember { mutableStateOf<String?>(null) }
    val hops = remember { mutableIntStateOf(0) }
    var ready by remember { mutableStateOf(false) }

    // The avatar stays awake while it is on stage.
    DisposableEffect(presentation) {
        PuppyFeed.allowNaps(false)
        AvatarStageScreenDispose(voice)
    }
    // A stage opened from a call closes when that call is over.
    LaunchedEffect(presentation) {
        if (voice == null) return@LaunchedEffect
        snapshotFlow { voice.phase }.first(avatarStageIdlePhase)
        AvatarStageUi.dismiss("call_ended", presentation)
    }
    BackHandler {
        if (sheet.shown) sheet.dismiss() else AvatarStageUi.dismiss("back", presentation)
    }

    fun pokeNow() = avatarStageScreenPoke(voice, tap, lastPoke, hops)
    val poke = rememberUpdatedState(::pokeNow)
    val title = AvatarPrefs.characterTitle(PuppyFeed.character)
    val hint = AvatarStageLayout.tapHint(voice != null)

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(crystal.background)
            .testTag("avatarStage"),
    ) {
        val stageHeight = constraints.maxHeight.toFloat()
        val topInset = WindowInsets.statusBars.getTop(density) + with(density) { AvatarStageLayout.TOP_BAR.dp.toPx() }

        AvatarView(
            Modifier.fillMaxSize(),
            touchable = false,
            stage = true,
            onReady = { ready = true },
        )
        // Shown until the avatar is ready; it hops on each poke.
        if (!ready) {
            PuppyStandIn(0f, hops.intValue, Modifier.fillMaxSize())
        }
        // One drag turns the avatar, two fingers zoom and pan; a tap pokes, a double tap plays.
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit, AvatarStageGestureHandler)
                .pointerInput(Unit, AvatarStageTapHandler(tap, poke))
                .semantics {
                    contentDescription = title
                    stateDescription = hint
                }
                .testTag("avatarStageCanvas"),
        )

        Row(
            Modifier
                .statusBarsPadding()
                .fillMaxWidth()
                .height(AvatarStageLayout.TOP_BAR.dp)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SheetClose { AvatarStageUi.dismiss("close", presentation) }
        }

        CallControlColumn(
            voice = voice,
            place = CallControlColumn.Place.Stage,
            tap = tap,
            resize = { AvatarStageUi.dismiss("exit_full_screen", presentation) },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = AvatarStageLayout.TOP_BAR.dp, end = 12.dp),
        )

        AvatarStageSheet(sheet, stageHeight, topInset)
    }
}

/**
 * A poke on the stage: the avatar stops talking, plays a poke beat other than the last one, and
 * hops; [tap] gives the haptic.
 */
internal fun avatarStageScreenPoke(
    voice: LiveVoiceSession?,
    tap: () -> Unit,
    lastPoke: MutableState<String?>,
    hops: MutableIntState,
) {
    if (voice?.isSpeaking == true) voice.stopSpeaking()
    val trick = PuppyTrick.poke(lastPoke.value.orEmpty(), PuppyFeed::has)
    lastPoke.value = trick
    PuppyFeed.play(trick)
    hops.intValue++
    tap()
}
