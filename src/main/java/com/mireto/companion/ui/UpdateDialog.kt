/*
 * Renders the self-updater's state as alerts. UpdateHost gets the shared AppUpdater, publishes a
 * notification lookup, hooks up analytics, reports a just-installed update, runs the launch check
 * and forwards each resume to the updater. It collects the updater's state and passes every value
 * to UpdateDialog, which picks one alert per state and wires each button back to updater methods
 * such as dismiss, update and cancel. offer and failure build the message text for the available
 * and failed alerts. Idle, Checking and UpToDate draw nothing.
 */
package com.mireto.companion.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect

import com.mireto.companion.AppModel
import com.mireto.companion.AppTrackFunction
import com.mireto.companion.remote.MediaFormat
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.update.AppUpdater
import com.mireto.companion.update.AvailableUpdate
import com.mireto.companion.update.UpdateFailure
import com.mireto.companion.update.UpdateNotifications
import com.mireto.companion.update.UpdateState

/**
 * The update dialog. Shows nothing until the updater has something to report, then presents it
 * as an iOS-style alert.
 */
@Composable
fun UpdateHost(app: AppModel) {
    val context = LocalContext.current
    // remember with no keys keeps one updater instance across recompositions, so the effects below
    // work on the same object each time.
    val updater = remember { AppUpdater.shared(context) }
    // No update prompts in demo mode or where self-updating isn't supported.
    if (app.demo != null || !updater.isSupported()) return
    val lookup = rememberLookup()
    // SideEffect runs after every committed composition, so UpdateNotifications.lookup is
    // reassigned to the lookup from the latest one.
    SideEffect { UpdateNotifications.lookup = lookup }
    // Keyed on Unit, so this runs once when the host enters composition, not on recomposition, and
    // never in demo mode or when updating is unsupported, because of the early return above.
    LaunchedEffect(Unit) {
        updater.track = AppTrackFunction(app.analytics)
        // Report an update that just landed, then check for a new one.
        updater.reportInstalled()
        updater.checkOnLaunch()
    }
    // Let the updater react each time the screen resumes.
    LifecycleResumeEffect(updater) {
        updater.onResume()
        // Nothing to undo on pause, but LifecycleResumeEffect requires the block to end with an
        // onPauseOrDispose result.
        onPauseOrDispose { }
    }

    // collectAsState recomposes the host on every state change, so the dialog always reflects the
    // updater's current state.
    UpdateDialog(updater.state.collectAsState().value, updater, context)
}

@Composable
private fun UpdateDialog(state: UpdateState, updater: AppUpdater, context: Context) {
    // The when covers every UpdateState and names the three silent states explicitly.
    when (state) {
        is UpdateState.Available -> {
            val u = state.update
            // For a mandatory update takeUnless yields null and listOfNotNull drops Later, leaving
            // Update as the only button.
            IosAlert(
                title = L("Mireto %@ is available").fill(u.release.versionName),
                message = offer(u),
                actions = listOfNotNull(
                    IosAlertAction(L("Later"), IosAlertAction.Style.Cancel, onClick = updater::dismiss)
                        .takeUnless { u.mandatory },
                    IosAlertAction(L("Update"), preferred = true, onClick = updater::update),
                ),
                onDismissRequest = updater::dismiss,
            )
        }
        is UpdateState.Downloading -> {
            val c = LocalCrystal.current
            IosAlert(
                title = L("Downloading Mireto %@").fill(state.update.release.versionName),
                message = if (state.total > 0L) {
                    L("%@ of %@").fill(MediaFormat.size(state.downloaded), MediaFormat.size(state.total))
                } else {
                    null
                },
                actions = listOf(IosAlertAction(L("Cancel"), IosAlertAction.Style.Cancel, onClick = updater::cancel)),
                onDismissRequest = {},
                content = {
                    LinearProgressIndicator(
                        progress = { state.progress },
                        modifier = Modifier.fillMaxWidth().height(4.dp).clip(CircleShape),
                        color = c.blue,
                        trackColor = c.stroke,
                        strokeCap = StrokeCap.Round,
                        gapSize = 0.dp,
                        drawStopIndicator = {},
                    )
                },
            )
        }
        is UpdateState.NeedsPermission -> {
            IosAlert(
                title = L("Allow Mireto to install updates"),
                message = L("Turn on Allow from this source for Mireto, then come back to finish the update."),
                actions = listOf(
                    IosAlertAction(L("Cancel"), IosAlertAction.Style.Cancel, onClick = updater::dismiss),
                    IosAlertAction(L("Open Settings"), preferred = true, onClick = {
                        try { context.startActivity(updater.permissionSettingsIntent()) } catch (_: ActivityNotFoundException) {}
                    }),
                ),
                onDismissRequest = updater::dismiss,
            )
        }
        is UpdateState.Installing -> {
            // Hand the confirmation to the system installer once for each new intent.
            val confirm = state.confirm
            // A null intent means nothing to confirm. onConfirmShown is called before
            // startActivity, so it runs even when no installer activity is found. addFlags changes
            // the intent itself, and NEW_TASK is what Android requires when starting an activity
            // from a context that may not be an Activity.
            LaunchedEffect(confirm) {
                if (confirm == null) return@LaunchedEffect
                updater.onConfirmShown()
                try {
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: ActivityNotFoundException) {
                }
            }
            IosAlert(
                title = L("Installing Mireto %@").fill(state.update.release.versionName),
                message = L("Mireto closes while the update installs."),
                actions = listOf(IosAlertAction(L("OK"), onClick = updater::dismiss)),
                onDismissRequest = updater::dismiss,
            )
        }
        is UpdateState.Failed -> {
            val offered = state.update
            // A null update means the failure came before anything was offered, so it reads as a
            // failed check with only OK. Otherwise the failed update can be retried with Try
            // Again.
            if (offered == null) {
                IosAlert(
                    title = L("Couldn't check for updates"),
                    message = failure(state.reason),
                    actions = listOf(IosAlertAction(L("OK"), onClick = updater::dismiss)),
                    onDismissRequest = updater::dismiss,
                )
            } else {
                IosAlert(
                    title = L("Couldn't update Mireto"),
                    message = failure(state.reason),
                    actions = listOfNotNull(
                        IosAlertAction(L("Later"), IosAlertAction.Style.Cancel, onClick = updater::dismiss)
                            .takeUnless { offered.mandatory },
                        IosAlertAction(L("Try Again"), preferred = true, onClick = updater::update),
                    ),
                    onDismissRequest = updater::dismiss,
                )
            }
        }
        UpdateState.Idle, UpdateState.Checking, UpdateState.UpToDate -> Unit
    }
}

/**
 * Joins up to three paragraphs with blank lines between them. Release notes that are empty after
 * trimming are dropped, and the required line appears only for mandatory updates. For example,
 * notes of "  " on an optional update leave just the download size line.
 */
@Composable
private fun offer(update: AvailableUpdate): String = listOfNotNull(
    update.release.notes.trim().takeIf { it.isNotEmpty() },
    L("Download size: %@").fill(MediaFormat.size(update.downloadSize)),
    L("This update is required to keep using Mireto.").takeIf { update.mandatory },
).joinToString("\n\n")

@Composable
private fun failure(reason: UpdateFailure): String = when (reason) {
    UpdateFailure.CheckFailed -> L("Check your connection and try again.")
    UpdateFailure.DownloadFailed -> L("The download stopped. Check your connection and try again.")
    UpdateFailure.Incomplete -> L("The download was damaged. Try again.")
    UpdateFailure.StorageFull ->
        L("Your phone is out of storage. Free up some space and try again.")
    UpdateFailure.NoPermission -> L("Mireto isn't allowed to install updates.")
    UpdateFailure.InstallCanceled -> L("The install was canceled.")
    UpdateFailure.Incompatible -> L("This update can't install over the Mireto on this phone. Download it again from mireto.com/android.")
    UpdateFailure.Blocked -> L("Android blocked the install.")
    UpdateFailure.InstallFailed -> L("The update couldn't be installed.")
}
