/*
 * Builds the home screen: a centered avatar or logo with a prompt, then a stack of animated cards
 * whose visibility comes from AppModel state, and a chip at the bottom for choosing where the job
 * runs. Home reads everything from AppModel and acts through it: suggestion taps either pick a
 * document to attach or fill the draft and send, and the flagged card either drops unreadable
 * attachments or switches the job to the Mac. phoneSendsNow is a separate check of whether a send
 * can start right now.
 */
package com.mireto.companion.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Collections
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.remote.HomeMac
import com.mireto.companion.theme.LocalCrystal

@Composable
fun Home(app: AppModel, modifier: Modifier) {
    val crystal = LocalCrystal.current
    val focus = LocalFocusManager.current
    val runningOnMac = app.runsOnMac

    // The effect restarts whenever any of these keys changes, including the switch into Mac mode,
    // but loads the home model only while running on the Mac.
    LaunchedEffect(runningOnMac, app.macStatus, app.chosenAgent?.key, app.connectedPairingId) {
        if (runningOnMac) app.loadHomeModel()
    }

    // Suggestion cards show only while the composer is idle, so a single attachment still being
    // prepared (draftPreparing of 1) hides them.
    val showSuggestions = app.draftAttachments.isEmpty() && app.draftPreparing == 0 && !app.composerFocused
    // Off the Mac the notice is always null, which keeps the notice card hidden and lets the Mac
    // suggestions depend on it.
    val notice = if (runningOnMac) HomeMac.notice(app.presence, app.remoteStop != null) else null
    // OpenDocument hands back a null uri when the user cancels, and then nothing is attached.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        uri -> uri?.let { app.attach(it) }
    }
    // Every card uses the same 200 ms fade-and-resize pair, so the cards move together as they
    // appear and disappear.
    val cardEnter = fadeIn(tween(200)) + expandVertically(tween(200))
    val cardExit = fadeOut(tween(200)) + shrinkVertically(tween(200))

    Column(modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                // Tapping the open space dismisses the keyboard.
                .pointerInput(Unit) { detectTapGestures { focus.clearFocus() } },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The avatar shrinks while the composer has focus.
            val avatarSize by animateDpAsState(
                targetValue = if (app.composerFocused) 92.dp else 132.dp,
                animationSpec = tween(200),
                label = "puppy",
            )
            if (app.showAvatar) {
                HomeAvatar(app, avatarSize)
            } else {
                // Without the avatar, the logo stands in.
                Asset("Logo.imageset/Logo.png", "Mireto", Modifier.size(56.dp))
            }
            // With the avatar there is less gap above the prompt than with the smaller logo.
            Spacer(Modifier.height(if (app.showAvatar) 6.dp else 14.dp))
            Text(
                L(if (runningOnMac) "What should your Mac do?" else "How can I help?"),
                color = crystal.text,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
        }

        // Guide to setting up the Mac, shown while idle and not yet paired.
        AnimatedVisibility(
            visible = showSuggestions && !app.paired && !app.macGuideDismissed,
            enter = cardEnter,
            exit = cardExit,
        ) { MacGuideCard(app) }

        // The card receives the whole model rather than the notice, so it reads what it shows from
        // app itself.
        AnimatedVisibility(visible = notice != null, enter = cardEnter, exit = cardExit) {
            MacNoticeCard(app)
        }

        // Phone-only suggestions: the first two open the document picker filtered by MIME type,
        // and whatever is picked goes through the same attach path as the launcher callback.
        AnimatedVisibility(visible = showSuggestions && !runningOnMac, enter = cardEnter, exit = cardExit) {
            Column(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 6.dp)) {
                SuggestionRow(
                    Icons.Outlined.Collections,
                    L("Explain what's in a photo"),
                ) { picker.launch(arrayOf("image/*")) }
                SuggestionRow(
                    Icons.Outlined.Description,
                    L("Summarize a PDF"),
                ) { picker.launch(arrayOf("application/pdf")) }
                // This one sends right away, unless a reply is still running.
                SuggestionRow(
                    Icons.Outlined.Map,
                    L("Plan a relaxed weekend in Kyoto"),
                ) {
                    // The draft has to be set before send() reads it, and clearing focus first
                    // lets the composer drop its focused state.
                    if (!app.running) {
                        app.draft = "Plan a relaxed weekend in Kyoto"
                        focus.clearFocus()
                        app.send()
                    }
                }
            }
        }

        // Shown only when a Mac agent can actually run the suggestions.
        AnimatedVisibility(
            visible = showSuggestions && runningOnMac && notice == null && app.macOnline && app.chosenAgent != null,
            enter = cardEnter,
            exit = cardExit,
        ) { MacSuggestions(app) }

        // `draftUnreadable` applies only to attachments the phone itself would send.
        val localOnly = if (runningOnMac) emptyList() else app.draftUnreadable()
        // This one-slot holder survives recomposition and is written only while unreadable
        // attachments exist. When the list empties, the card keeps its last content and can
        // animate out instead of going blank at once.
        val words = remember { arrayOfNulls<FlaggedWords>(1) }
        if (localOnly.isNotEmpty()) words[0] = FlaggedWords.of(
            app.composerModel.title,
            localOnly,
            app.draftAttachments,
        )
        // The dismiss action removes the unreadable attachments, and the other action moves the
        // job to the Mac. That empties localOnly, which hides this card.
        AnimatedVisibility(visible = localOnly.isNotEmpty(), enter = cardEnter, exit = cardExit) {
            words[0]?.let { flagged ->
                FlaggedCard(
                    flagged,
                    { app.removeUnreadable() },
                    { app.runsOnMac = true },
                )
            }
        }

        // Chooses where the job runs.
        RunsOnChip(app, Modifier.padding(start = 12.dp, top = 2.dp, end = 12.dp))
    }
}

/**
 * True only when no reply is running, the draft has non-blank text or an attachment, and nothing
 * is still preparing. The destination decides the last check: the Mac must be able to start, or
 * else the phone must be able to read every attachment. For example, a draft of only spaces with
 * no attachments returns false.
 */
internal fun phoneSendsNow(app: AppModel): Boolean =
    !app.running && (app.draft.isNotBlank() || app.draftAttachments.isNotEmpty()) &&
        app.draftPreparing == 0 &&
        if (app.homeOnMac) app.canStartOnMac else app.draftUnreadable().isEmpty()
