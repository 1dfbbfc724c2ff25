/*
 * Connects the voice-call screen's platform hooks to the shared AppModel: microphone and
 * notification permission requests, haptic ticks, announcements, keep-screen-on, and the lookup
 * handed to LiveCallService and MacPushes. The callbacks are reassigned to model fields in
 * SideEffect after each successful recomposition, so the model holds lambdas bound to this
 * composition. A notification request becomes a suspending call by parking a CompletableDeferred
 * in one atomic slot, which the launcher's result completes. Glyph wraps Icon with a fixed size
 * and tint.
 */
package com.mireto.companion.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.mireto.companion.AppModel
import com.mireto.companion.remote.MacPushes
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled
import com.mireto.companion.voice.live.LiveCallService
import com.mireto.companion.voice.live.LiveVoiceSession
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicReference

@Composable
internal fun VoiceCallHooks(model: AppModel) {
    val context = LocalContext.current

    val permission = rememberMicPermission()
    val haptic = LocalHapticFeedback.current
    val hapticsEnabled = LocalHapticsEnabled.current
    // The haptic lambda reads this state when it runs, so it sees the current setting instead of
    // the value captured when it was built.
    val hapticsState = rememberUpdatedState(hapticsEnabled)
    val lookup = rememberLookup()
    SideEffect {
        model.micPermission = { permission.request() }
        // Haptic tick, only while haptics are enabled.
        model.callHaptic = { if (hapticsState.value) haptic.performHapticFeedback(HapticFeedbackType.VirtualKey) }
        LiveCallService.setLookup(lookup)
    }

    val view = LocalView.current
    val announcer = LocalAnnouncer.current
    DisposableEffect(announcer) {
        model.announce = announcer::announce
        // Cleared on dispose so the model stops calling an announcer that has left composition.
        onDispose { model.announce = null }
    }
    // Keep the screen on while the voice session is active.
    val active = model.voice.isActive
    DisposableEffect(active) {
        view.keepScreenOn = active
        // On a change of active, this runs first, and then the new effect sets the new value, so
        // the flag is also reset when the screen leaves.
        onDispose { view.keepScreenOn = false }
    }
    // Single slot for the pending notification permission ask.
    val notificationAsk = remember { AtomicReference<CompletableDeferred<Boolean>?>() }
    val requestNotification = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            LiveCallService.refresh(context)
            model.refreshPushToken()
        }
        // getAndSet(null) hands the waiting deferred over exactly once; a result with no pending
        // ask, such as one from the launch below, completes nothing.
        notificationAsk.getAndSet(null)?.complete(granted)
    }
    SideEffect {
        // The caller suspends until the permission result arrives.
        model.notificationPermission = {
            val d = CompletableDeferred<Boolean>()
            notificationAsk.getAndSet(d)?.complete(false)  // supersede a stale pending ask
            requestNotification.launch(Manifest.permission.POST_NOTIFICATIONS)
            d.await()
        }
        MacPushes.setLookup(lookup)
    }
    // Open the Mac channel; keyed on the lookup so it runs again when that changes.
    LaunchedEffect(lookup) { MacPushes.channel(context) }
    // Once a call goes live, ask for the notification permission (API 33+) if still missing.
    val live = model.voice.phase == LiveVoiceSession.Phase.active
    // Reruns whenever the phase enters or leaves active, but only entry can launch a request.
    LaunchedEffect(live) {
        // Short-circuiting means takeNotificationAsk runs only on API 33 and above, and only while
        // the permission is still denied.
        if (live && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
            model.takeNotificationAsk()
        ) {
            // Any exception from launch is caught and dropped.
            runCatching { requestNotification.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }
    }
}

/** Icon of [size] tinted [tint]; [label] is localized for accessibility, null = decorative. */
@Composable
fun Glyph(icon: ImageVector, label: String?, size: Dp = 22.dp, tint: Color = LocalCrystal.current.text) {
    Icon(icon, label?.let { L(it) }, modifier = Modifier.size(size), tint = tint)
}
