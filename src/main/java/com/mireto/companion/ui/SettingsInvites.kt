/*
 * InvitesPage shows the user's invite summary from `model.invites`: a loading or retry note while
 * it is missing, then the code with Copy and Share, and a Friends card with the counts and one
 * line per invitee. Two pieces of local state steer it. `refreshing` starts true and is handed to
 * InvitesRefresh, and the page reads it back to choose between the loading note and the retry
 * note. `copied` is set after InviteCodeCopy runs and switches the button label; an effect keyed
 * on `copied` hands it to InviteCopiedReset whenever it turns true. Coroutines started from taps
 * run in the composition's scope, so they end when the page leaves.
 */
package com.mireto.companion.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.data.InviteMoney
import com.mireto.companion.data.InviteText
import com.mireto.companion.theme.LocalCrystal

import kotlinx.coroutines.launch

/**
 * Settings › Invite Friends (`"invites"`): the invite code to copy or share, what it gives, and
 * the friends who joined with it. The summary is read again each time the page opens.
 */
@Composable
internal fun InvitesPage(model: AppModel) {
    val crystal = LocalCrystal.current
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    // `refreshing` starts true, so the first frame shows Loading rather than the error note before
    // the first refresh has had a chance to run.
    val refreshing = remember { mutableStateOf(true) }
    val copied = remember { mutableStateOf(false) }
    // Keyed on Unit, this effect starts once each time the page enters composition and is
    // cancelled if the page leaves before it finishes.
    LaunchedEffect(Unit) { InvitesRefresh(model, refreshing).run() }
    // The copied mark goes back to Copy after a moment; each new copy restarts the wait.
    LaunchedEffect(copied.value) { if (copied.value) InviteCopiedReset(copied).run() }
    // The summary is read again on each recomposition; the null branch below covers every case in
    // which it has not loaded.
    val summary = model.invites
    PageBar(onBack = { model.pop() })
    SettingsPage {
        PageTitle(L("Invite Friends"))
        // With no summary, a true `refreshing` means a load is in flight, and a false one means
        // the last attempt left nothing to show.
        if (summary == null) {
            if (refreshing.value) {
                NoteRow(L("Loading…"), spinner = true)
            } else {
                // Try Again sets `refreshing` to true before launching, so the note switches to
                // Loading on the same tap instead of waiting for the refresh to start.
                NoteRow(L("Your invites couldn't be loaded."), actionLabel = L("Try Again")) {
                    refreshing.value = true
                    scope.launch { InvitesRefresh(model, refreshing).run() }
                }
            }
            // This ends the page's content early, because every section below reads fields of a
            // non-null summary.
            return@SettingsPage
        }
        PageIntro(L(InviteText.pendingNote(summary.reward)))
        // A disabled code gets only an explanatory note; the code, Copy and Share are still shown.
        SettingsSection(
            title = L("Your Invite Code"),
            note = if (summary.codeDisabled) L("This invite code is turned off.") else null,
        ) {
            Column(
                Modifier.fillMaxWidth().padding(vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(summary.code, color = crystal.text, style = InviteCodeStyle)
                // `copied` is set only after the copy call returns, so the label changes once the
                // code has been handed to the clipboard.
                PressButton({
                    scope.launch {
                        InviteCodeCopy(clipboard, summary).run()
                        copied.value = true
                    }
                }, Modifier.heightIn(min = 44.dp)) {
                    // The label follows `copied` and returns to Copy Code when the reset effect
                    // clears it.
                    Text(if (copied.value) L("Copied") else L("Copy Code"), color = crystal.blue, fontSize = 15.sp)
                }
            }
            SettingsDivider(14.dp)
            SettingRow(IosGlyphs.squareAndArrowUp, L("Share Invite Link")) {
                // runCatching drops any exception from starting the activity, so a share that
                // cannot launch leaves the page as it was.
                runCatching {
                    // A plain-text ACTION_SEND carries the share text, and it is wrapped in a
                    // system chooser with no title.
                    context.startActivity(
                        Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, summary.shareText), null),
                    )
                }
            }
        }
        // The Friends note appears only when ownRedemption returns text for this summary.
        SettingsSection(
            title = L("Friends"),
            note = InviteText.ownRedemption(summary.redemption, summary.reward)?.let { L(it) },
        ) {
            InviteLine(L("Invited"), summary.invited.toString())
            SettingsDivider(14.dp)
            InviteLine(L("Joined"), summary.qualified.toString())
            SettingsDivider(14.dp)
            InviteLine(L("Earned"), InviteMoney.format(summary.usdEarned))
            // Each invitee adds a divider before its line, which keeps dividers strictly between
            // lines after the Earned row.
            summary.invitees.forEach { invitee ->
                val look = InviteText.look(invitee.status, invitee.rewardUSD, summary.reward)
                SettingsDivider(14.dp)
                // The look's friend text is the value, and its tone string maps to green, red, or
                // secondary for any other value.
                InviteLine(
                    invitee.email,
                    L(look.friend),
                    when (look.tone) {
                        "green" -> crystal.green
                        "red" -> crystal.red
                        else -> crystal.secondary
                    },
                )
            }
        }
    }
}

/** One line of the invites card: [title] on the leading side, [value] in [tone] on the trailing. */
@Composable
private fun InviteLine(title: String, value: String, tone: androidx.compose.ui.graphics.Color = LocalCrystal.current.secondary) {
    // Each line is at least 44 dp tall, whatever its text.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title takes all the spare width and ellipsizes on one line, while the value keeps
        // its natural width and may wrap to two lines.
        Text(title, Modifier.weight(1f), color = LocalCrystal.current.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(value, color = tone, fontSize = 15.sp, maxLines = 2)
    }
}
