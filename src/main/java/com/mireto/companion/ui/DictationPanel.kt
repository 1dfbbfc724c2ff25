/*
 * Compose UI for voice dictation inside a message composer. rememberDictation builds one
 * DictationSession per composition, choosing between real and silent microphone and stream
 * sources, wraps it in a ComposerDictation, and interrupts it when the app stops or the composable
 * leaves. DictationSwap reads session.isActive to show either the caller's own row or
 * DictationPanel, which renders the transcript, a level waveform, an elapsed clock and cancel and
 * send controls from the session's fields. DictationNoticeSlot shows session.failure through
 * DictationNotice, whose button performs the suggested fix and then clears the error through
 * session.dismissError.
 */
package com.mireto.companion.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.mireto.companion.AppModel
import com.mireto.companion.data.SignInFlow
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled
import com.mireto.companion.theme.LocalMarkdownColors
import com.mireto.companion.voice.DictationSession
import com.mireto.companion.voice.Elapsed
import com.mireto.companion.voice.MicCapture
import com.mireto.companion.voice.SonioxStream
import com.mireto.companion.voice.SpeechReader
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlin.math.min

/**
 * Dictation UI for the composer:
 *
 *   - DictationSwap animates between DictationPanel and the caller's row.
 *   - DictationPanel: transcript box with auto-scroll and a control row
 *     (cancel, waveform + clock or finishing label, send).
 *   - DictationNotice: red/amber notice with an inline Sign in / Settings fix.
 *   - Demo mode uses SilentMic / SilentStream and the loadDemo() hook.
 */

// ----- Entry point --------------------------------------------------------

@Composable
fun rememberDictation(
    app: AppModel?,
    loadsDemo: Boolean = false,
    insert: (String) -> Unit = {}
): ComposerDictation {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val micPermission = rememberMicPermission()

    // Built once and kept across recompositions, so the session, its factories and the demo
    // decision all capture the app, context and permission helper from the first composition.
    val holder = remember {
        // Without a model the dictation runs in demo mode.
        val isDemoMode = app == null || app.demo != null
        val manager = app?.wire
        val client = manager?.client
        val session = DictationSession(
            scope,
            { onEvent ->
                if (!isDemoMode && client != null) {
                    // A real stream needs both a non-demo run and a client from the model's wire;
                    // if either is missing, the silent stream is used instead.
                    SonioxStream(client, onEvent)
                } else {
                    SilentStream  // demo path
                }
            },
            {
                // Uses the application context rather than the activity context for the capture
                // object.
                if (isDemoMode) SilentMic else MicCapture(context.applicationContext)
            },
            { if (isDemoMode) true else micPermission.request() },
            { name, properties ->
                app?.analytics?.track(name, properties)
            },
            { SpeechReader.stop() }
        )
        ComposerDictation(
            session,
            scope,
            { app?.cloudCredentials() },
            isDemoMode,
            app?.signInFlow ?: SignInFlow()
        )
    }

    // Always sync the latest insert sink.
    holder.session.onInterrupted = insert

    // Demo mode loader.
    if (loadsDemo) {
        // Keyed on Unit, so it runs once each time this call enters composition, and only when the
        // model actually has demo content.
        LaunchedEffect(Unit) {
            app?.demo?.let { holder.session.loadDemo(it) }
        }
    }

    // Interrupt dictation when the app goes to the background.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so a new lifecycle owner removes the old observer and registers a
    // new one.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) holder.session.interrupt()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Leaving composition also interrupts, so a session is not left running after its UI
            // is gone.
            holder.session.interrupt()
        }
    }

    return holder
}

@Composable
fun rememberMicPermission(): MicPermission {
    val context = LocalContext.current
    // The helper object persists across recompositions, but the launcher is reattached on every
    // composition so it always points at the currently registered result callback.
    val perm = remember { MicPermission(context) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> perm.answer(granted) }
    perm.launcher = launcher
    return perm
}

// ----- DictationMicButton -------------------------------------------------

@Composable
fun DictationMicButton(
    enabled: Boolean,
    onClick: () -> Unit
) {
    val crystal = LocalCrystal.current
    PressButton(
        onClick = onClick,
        modifier = Modifier.size(44.dp),
        enabled = enabled,
        pressedAlpha = 0.35f
    ) {
        Icon(
            IosGlyphs.mic,
            contentDescription = L("Dictate"),
            tint = crystal.text,
            modifier = Modifier.size(26.dp)
        )
    }
}

// ----- DictationSwap ------------------------------------------------------

@Composable
fun DictationSwap(
    dictation: ComposerDictation,
    onDone: () -> Unit,
    row: @Composable () -> Unit
) {
    val session = dictation.session
    val haptic = LocalHapticFeedback.current
    val hapticsEnabled = LocalHapticsEnabled.current

    // Holds the previous Listening value so the haptic fires only on the edge from not listening
    // to listening, not on every recomposition while listening.
    val wasListening = remember { mutableStateOf(false) }
    val now = session.state == DictationSession.State.Listening
    LaunchedEffect(now) {
        if (now && !wasListening.value && hapticsEnabled) {
            haptic.performHapticFeedback(HapticFeedbackType.VirtualKey)
        }
        // Updated even when haptics are off, so turning haptics on mid-session does not trigger a
        // late pulse.
        wasListening.value = now
    }

    val active = session.isActive

    // Fades between the panel and the caller's row over 200 ms, and unclipped size changes let the
    // height animate without cutting off content.
    AnimatedContent(
        targetState = active,
        transitionSpec = {
            (
                fadeIn(animationSpec = tween(200)) togetherWith
                fadeOut(animationSpec = tween(200))
                ).using(SizeTransform(clip = false))
        },
        label = "dictation"
    ) { isActive ->
        if (isActive) {
            DictationPanel(
                session = session,
                onCancel = session::cancel,
                onDone = onDone
            )
        } else {
            row()
        }
    }
}

// ----- DictationPanel -----------------------------------------------------

@Composable
fun DictationPanel(
    session: DictationSession,
    onCancel: () -> Unit,
    onDone: () -> Unit
) {
    val crystal = LocalCrystal.current
    // While the session is Finishing, cancel is disabled, the waveform and clock give way to a
    // label, and send becomes a spinner.
    val finishing = session.state == DictationSession.State.Finishing

    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 3.dp + 7.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Transcript box (auto-scrolls to bottom).
        val scroll = rememberScrollState()
        // Confirmed text is drawn in the main colour and the still-changing preview in the
        // secondary colour, so the user can see which words may still change; an empty transcript
        // shows a placeholder instead.
        val annotated = buildAnnotatedString {
            if (session.text.isEmpty()) {
                withStyle(SpanStyle(color = crystal.secondary)) {
                    append("Listening…")
                }
            } else {
                withStyle(SpanStyle(color = crystal.text)) {
                    append(session.confirmed)
                }
                withStyle(SpanStyle(color = crystal.secondary)) {
                    append(session.preview)
                }
            }
        }
        // Keyed on both the text and maxValue: new text changes the first key, and the second
        // catches the later layout pass in which the scrollable range actually grows, so the view
        // stays at the bottom.
        LaunchedEffect(annotated.text, scroll.maxValue) {
            scroll.scrollTo(scroll.maxValue)
        }
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 132.dp)
                .verticalScroll(scroll)
        ) {
            Text(
                text = annotated,
                fontSize = 16.sp,
                lineHeight = 22.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 13.dp)
            )
        }

        // Control row
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel
            PressButton(
                onClick = onCancel,
                modifier = Modifier.size(44.dp),
                enabled = !finishing,
                pressedAlpha = 0.3f
            ) {
                Icon(
                    IosGlyphs.xmark,
                    contentDescription = L("Cancel dictation"),
                    tint = crystal.text,
                    modifier = Modifier.size(24.dp)
                )
            }

            // Waveform / clock / finishing label
            if (finishing) {
                Text(
                    text = L("Finishing…"),
                    color = crystal.secondary,
                    fontSize = 14.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.weight(1f)
                )
            } else {
                Waveform(
                    levels = session.meter.levels,
                    modifier = Modifier
                        .weight(1f)
                        .height(28.dp)
                )
                DictationClock(startedAt = session.startedAt)
            }

            // Send / spinner
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                if (finishing) {
                    IosSpinner(color = crystal.text)
                } else {
                    val sendLabel = L("Send dictation")
                    // The accessible label is set on the button itself because the checkmark icon
                    // has a null description.
                    PressButton(
                        onClick = onDone,
                        modifier = Modifier
                            .size(34.dp)
                            .clip(CircleShape)
                            .background(crystal.primary)
                            .semantics { contentDescription = sendLabel }
                    ) {
                        Icon(
                            IosGlyphs.checkmark,
                            contentDescription = null,
                            tint = crystal.onPrimary,
                            modifier = Modifier.size(18.dp)
                        )
                    }
                }
            }
        }
    }
}

// ----- Waveform -----------------------------------------------------------

@Composable
fun Waveform(levels: List<Float>, modifier: Modifier) {
    val crystal = LocalCrystal.current
    val color = crystal.text
    Canvas(modifier) {
        // The number of bars is how many 3 dp bars with 3 dp gaps fit across the width, with at
        // least one, and the newest levels are right-aligned. At density 1 and a width of 60 px,
        // slot is 6 and count is (60+3)/6 = 10, so the last 10 levels are drawn starting at x = 60
        // − (10·6 − 3) = 3.
        val barWidth = 3.dp.toPx()
        val gap = 3.dp.toPx()
        val slot = barWidth + gap
        val count = maxOf(1, ((size.width + gap) / slot).toInt())
        val bars = levels.takeLast(count)
        val totalWidth = bars.size * slot - gap
        val startX = size.width - totalWidth

        bars.forEachIndexed { idx, level ->
            val h = (barWidth + min((size.height - barWidth), level * (size.height - barWidth) * 1.6f)).coerceAtLeast(barWidth)
            val x = startX + idx * slot
            // Each bar is centred vertically, so it grows up and down from the middle line.
            val y = (size.height - h) / 2f
            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(barWidth, h),
                cornerRadius = CornerRadius(barWidth / 2f)
            )
        }
    }
}

// ----- DictationClock -----------------------------------------------------

@Composable
fun DictationClock(startedAt: Long?) {
    val crystal = LocalCrystal.current
    // Holds the current time as state; each assignment in the ticking loop recomposes the text.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }

    LaunchedEffect(startedAt) {
        // Tick on each whole second while recording.
        while (startedAt != null) {
            now = System.currentTimeMillis()
            // Sleeps only until the next whole second of elapsed time, so the display stays
            // aligned to the start time. If the start was at 1000 ms and it is now 3400 ms, 2400 %
            // 1000 = 400, so it waits 600 ms and wakes at exactly 3 s elapsed.
            val delayMs = 1000L - ((now - startedAt) % 1000L)
            delay(delayMs)
        }
    }

    // With no start time, zero seconds is shown and the loop above does not run.
    val elapsed = Elapsed.format(startedAt?.let { (now - it) / 1000.0 } ?: 0.0)
    Text(
        text = elapsed,
        color = crystal.secondary,
        fontSize = 13.sp,
        lineHeight = 16.sp,
        textAlign = TextAlign.End,
        softWrap = false,
        maxLines = 1,
        style = TextStyle(fontFeatureSettings = "tnum"),
        modifier = Modifier
            .width(38.dp)
            .semantics {
                contentDescription = "Recording time"
                stateDescription = elapsed
            }
    )
}

// ----- DictationNotice ----------------------------------------------------

@Composable
fun DictationNoticeSlot(dictation: ComposerDictation) {
    val shownFailure = dictation.session.failure
    // Keeps the last failure so the exit animation still has content.
    val lastFailureHolder = remember { arrayOfNulls<DictationSession.Failure>(1) }
    if (shownFailure != null) lastFailureHolder[0] = shownFailure

    AnimatedVisibility(
        visible = shownFailure != null,
        enter = fadeIn(tween(200)) + expandVertically(tween(200)),
        exit = fadeOut(tween(200)) + shrinkVertically(tween(200))
    ) {
        // During the exit animation shownFailure is already null, so the content falls back to the
        // last stored failure; it returns early only if no failure was ever seen.
        val failure = lastFailureHolder[0] ?: return@AnimatedVisibility
        Column(horizontalAlignment = Alignment.Start) {
            DictationNotice(
                failure = failure,
                signIn = dictation.signIn,
                demo = dictation.demo,
                dismiss = dictation.session::dismissError
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

@Composable
fun DictationNotice(
    failure: DictationSession.Failure,
    signIn: SignInFlow,
    demo: Boolean,
    dismiss: () -> Unit
) {
    val crystal = LocalCrystal.current
    val ios = com.mireto.companion.ui.ios
    val context = LocalContext.current

    val signingIn = remember { mutableStateOf(false) }
    // Keyed on the flag, so the wait starts when sign-in begins. snapshotFlow re-reads
    // signIn.running and first waits for false, then clears the flag and dismisses the notice.
    LaunchedEffect(signingIn.value) {
        // Once sign-in has started, wait for it to finish, then dismiss.
        if (signingIn.value) {
            snapshotFlow { signIn.running }.first { !it }
            signingIn.value = false
            dismiss()
        }
    }
    val onClick: () -> Unit = {
        if (failure.fix == DictationSession.Failure.Fix.SIGN_IN && !demo) {
            // The lambda passed to start opens the login page with an ACTION_VIEW intent. A
            // non-null result means sign-in did not start, so the notice is dismissed at once
            // instead of waiting.
            val error = signIn.start(true) {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app.example/login?from=app&source=companion"))
                )
            }
            if (error == null) {
                signingIn.value = true
            } else dismiss()
        } else {
            // In demo mode no settings screen opens; the notice is only dismissed.
            if (!demo && failure.fix == DictationSession.Failure.Fix.OPEN_SETTINGS) {
                // Starting an activity can throw when nothing handles the intent; runCatching
                // swallows that so the dismiss below still runs. NEW_TASK is needed because the
                // context may not be an activity.
                runCatching {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
            dismiss()
        }
    }

    // Only the settings fix uses the amber colours; the sign-in fix and plain errors use red.
    val amber = failure.fix == DictationSession.Failure.Fix.OPEN_SETTINGS
    val labelText: String = when (failure.fix) {
        DictationSession.Failure.Fix.SIGN_IN -> L("Sign in")
        DictationSession.Failure.Fix.OPEN_SETTINGS -> L("Open Settings")
        DictationSession.Failure.Fix.NONE -> "OK"
    }

    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (amber) ios.amberFill else LocalMarkdownColors.current.redFill)
            .padding(start = 14.dp, top = 4.dp, end = 7.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = failure.message,
            color = if (amber) ios.amber else crystal.red,
            fontSize = 14.sp,
            lineHeight = 17.sp,
            modifier = Modifier.weight(1f)
        )

        Box(
            Modifier
                .heightIn(min = 44.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = !signingIn.value,
                    role = Role.Button,
                    onClick = onClick
                )
                .semantics { contentDescription = labelText },
            contentAlignment = Alignment.Center
        ) {
            Box(
                Modifier
                    .height(30.dp)
                    .widthIn(min = 52.dp)
                    .clip(CircleShape)
                    .background(crystal.card)
                    .border(1.dp, ios.strokeControl, CircleShape)
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = labelText,
                    color = crystal.text,
                    fontSize = 14.sp,
                    lineHeight = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                    modifier = Modifier.alpha(if (signingIn.value) 0f else 1f)
                )
                if (signingIn.value) {
                    IosSpinner(color = crystal.text)
                }
            }
        }
    }
}
