/*
 * Shows the settings sheet as a stack of pages. The composable at the top picks a page from the
 * last key of the model's settings stack and falls back to the root list. Rows on the root and on
 * the sub-pages move between pages only by pushing or popping keys on the model, and the slide
 * direction follows whether the stack grew or shrank. Switches hand their new values to handler
 * objects built around the model. The instructions page edits a draft that is saved when the page
 * leaves composition. Sign-out and Mac removal wait for a confirmation alert held in local state.
 */
package com.mireto.companion.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.data.InterfaceLanguages
import com.mireto.companion.data.SpeechVoices
import com.mireto.companion.protocol.Pairing
import com.mireto.companion.theme.LocalCrystal

/** The appearance choices, as [AppModel.changeAppearance] takes them, with their titles. */
private val Appearances = listOf("system" to "Automatic", "light" to "Light", "dark" to "Dark")

/**
 * The settings sheet (`"settings"`): the root list, or the page on top of
 * [AppModel.settingsStack]. Pages open with [AppModel.push] and go back with [AppModel.pop].
 */
@Composable
fun SettingsSheet(model: AppModel) {
    // The theme values read here supply the grouped background drawn behind every page, root
    // included.
    val crystal = LocalCrystal.current
    // A deeper stack slides the new page in; a shallower one uncovers the page beneath.
    AnimatedContent(
        targetState = model.settingsStack,
        modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding(),
        transitionSpec = {
            if (targetState.size >= initialState.size) PageMotion.push(targetState.size)
            else PageMotion.pop(targetState.size)
        },
        label = "settings",
    ) { stack ->
        Column(Modifier.fillMaxWidth().background(crystal.grouped)) {
            // An empty stack gives null here and so shows the root list, and any key that matches
            // no page falls through to the root too. For example, a stack of "keys" then "add_key"
            // shows the add-key page, and one pop then shows the keys page.
            when (stack.lastOrNull()) {
                "keys" -> KeysPage(model)
                "add_key" -> AddKeyPage(model)
                "avatar" -> AvatarSettingsPage(model)
                "avatar_photo" -> AvatarPhotoPage(model)
                "speech" -> SpeechSettingsPage(model)
                "appearance" -> AppearancePage(model)
                "language" -> LanguagePage(model)
                "instructions" -> InstructionsPage(model)
                "invites" -> InvitesPage(model)
                "mac" -> MacSettingsPage(model)
                else -> SettingsRoot(model)
            }
        }
    }
}

/**
 * The root list has a close row, then the Account, Models, App and Mac sections. The invite
 * section is added only while signed in. Every row that leads to a page pushes its key, and the
 * sign-out alert is composed after the page content.
 */
@Composable
private fun SettingsRoot(model: AppModel) {
    val crystal = LocalCrystal.current
    val context = LocalContext.current
    // Passed with the read-aloud setting and the voice list to build the Text-to-Speech row's
    // summary.
    val lookup = rememberLookup()
    // True while the sign-out alert is up. It lives only in this composable, so it starts false
    // again whenever the root page is composed anew.
    var signingOut by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes all free width so the close button sits at the trailing edge.
        Spacer(Modifier.weight(1f))
        // Setting the sheet to null closes it; the settings stack is not touched here.
        SheetClose(onClick = { model.sheet = null })
    }
    SettingsPage {
        PageTitle(L("Settings"))

        // The note about what signing in enables appears only while signed out.
        SettingsSection(
            title = L("Account"),
            note = if (model.signedIn) null else L("Sign in to use Mireto Cloud models and reach your Mac."),
        ) {
            if (model.signedIn) {
                // Only raises the confirmation; the sign-out itself runs in the alert's
                // destructive action.
                SettingRow(IosGlyphs.personCropCircle, L("Sign Out")) { signingOut = true }
            } else {
                // The subtitle reads as in progress while the sign-in flow is running and is
                // absent otherwise.
                SettingRow(IosGlyphs.personCropCircle, L("Sign In"), if (model.signInFlow.running) L("Signing in…") else null) {
                    // The browser is opened from inside the flow; a failure to open becomes the problem.
                    model.signInFlow.start {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/login?from=app&source=companion")),
                        )
                    }?.let { model.problem = it }
                }
            }
        }

        // The single row's subtitle joins the stored keys' titles with commas, so two keys titled
        // A and B show "A, B". With no keys the subtitle is left out.
        SettingsSection(title = L("Models")) {
            SettingRow(
                Icons.Outlined.Key,
                L("API Keys"),
                if (model.keys.isEmpty()) null else model.keys.joinToString(", ") { it.title },
            ) { model.push("keys") }
        }

        // Dividers in this section are inset by 46dp, while the choice pages below use 14dp.
        SettingsSection(title = L("App")) {
            // Looks up the stored appearance id in the list at the top of the file. For example,
            // "dark" shows "Dark", while an id not in the list, such as "sepia", shows
            // "Automatic".
            SettingRow(
                Icons.Outlined.Palette,
                L("Appearance"),
                L(Appearances.firstOrNull { it.first == model.appearance }?.second ?: "Automatic"),
            ) { model.push("appearance") }
            SettingsDivider(46.dp)
            // The subtitle is the chosen tag's title from the choices map, passed through L only
            // for "system". A tag missing from the map gives no subtitle.
            SettingRow(
                Icons.Outlined.Language,
                L("Language"),
                InterfaceLanguages.choices[model.interfaceLanguage]?.let { if (model.interfaceLanguage == "system") L(it) else it },
            ) { model.push("language") }
            SettingsDivider(46.dp)
            // Shows On only when instructions are both enabled and have non-blank text, so enabled
            // with an empty text still reads Off.
            SettingRow(
                IosGlyphs.docText,
                L("Instructions"),
                if (model.instructions.enabled && model.instructions.text.isNotBlank()) L("On") else L("Off"),
            ) { model.push("instructions") }
            SettingsDivider(46.dp)
            // The summary is built from the read-aloud setting, the voice list held by
            // SpeechSettings and the lookup above.
            SettingRow(
                IosGlyphs.SpeakerWave2Settings,
                L("Text-to-Speech"),
                SpeechVoices.summary(model.readAloud, SpeechSettings.xaiVoices, lookup),
            ) { model.push("speech") }
            SettingsDivider(46.dp)
            // The avatar row has no subtitle.
            SettingRow(IosGlyphs.Pawprint, L("Avatar")) { model.push("avatar") }
            SettingsDivider(46.dp)
            // The switch reports to a handler object built from the model rather than to a lambda.
            ToggleRow(L("Haptics"), model.haptics, HapticsHandler(model))
        }

        SettingsSection(
            title = L("Mac"),
            note = L("Asks for your fingerprint, face or screen lock before you accept your Mac's questions and approvals."),
        ) {
            // Like haptics, the switch's changes go to a handler object built from the model.
            ToggleRow(L("Unlock to Answer"), model.unlockToAnswer, UnlockToAnswerHandler(model))
        }

        // The invite section exists only while signed in.
        if (model.signedIn) {
            SettingsSection(title = null) {
                // The subtitle fills the reward into the %@ placeholder and is absent while the
                // model holds no invites.
                SettingRow(IosGlyphs.Gift, L("Invite Friends"), model.invites?.let { fill(L("Both get %@"), it.reward) }) {
                    model.push("invites")
                }
            }
        }
    }

    // Composed after the page content so the alert draws above it. Cancel, the destructive action
    // and an outside dismissal all clear the flag.
    if (signingOut) {
        IosAlert(
            title = L("Sign out?"),
            message = L("Your chats and paired Macs are removed from this Android."),
            actions = listOf(
                IosAlertAction(L("Cancel"), IosAlertAction.Style.Cancel) { signingOut = false },
                IosAlertAction(L("Sign Out"), IosAlertAction.Style.Destructive) {
                    // The order is: hide the alert, close the sheet, then sign out. The sheet is
                    // closed before signOut runs.
                    signingOut = false
                    model.sheet = null
                    model.signOut()
                },
            ),
            onDismissRequest = { signingOut = false },
        )
    }
}

/** A settings row with a switch: [title] and the switch that reports to [onChange]. */
@Composable
private fun ToggleRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The title takes the remaining width and the switch keeps its own size. The row is at least
    // 52dp tall, with more height if the title wraps.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 14.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = LocalCrystal.current.text, fontSize = 16.sp)
        IosSwitch(checked, onChange, title)
    }
}

/**
 * Lists the three appearance choices and checks the one whose id equals the model's current
 * appearance. A tap passes that id to the handler.
 */
@Composable
private fun AppearancePage(model: AppModel) {
    // Remembered per model so recompositions reuse one handler instance.
    val pick = remember(model) { AppearanceHandler(model) }
    PageBar(onBack = { model.pop() })
    SettingsPage {
        PageTitle(L("Appearance"))
        SettingsSection(title = null, note = L("Automatic follows your Android's dark theme.")) {
            // Dividers go only between rows, so three choices get two dividers.
            Appearances.forEachIndexed { index, (id, title) ->
                if (index > 0) SettingsDivider(14.dp)
                ChoiceRow(L(title), null, id == model.appearance) { pick(id) }
            }
        }
    }
}

/** Settings › Mac (`"mac"`): the paired Macs by name with their status; a tap on one asks to remove it. */
@Composable
private fun MacSettingsPage(model: AppModel) {
    // The Mac whose removal waits for confirmation.
    var removing by remember { mutableStateOf<Pairing?>(null) }
    PageBar(onBack = { model.pop() })
    SettingsPage {
        PageTitle(L("Mac"))
        // Only the Mac this phone opens has a live status.
        val opened = model.connectedPairingId ?: model.selectedMac?.pairingId
        SettingsSection(title = null) {
            // One row per paired Mac, in the model's order; with no pairings the section is empty.
            model.pairings.forEachIndexed { index, pairing ->
                if (index > 0) SettingsDivider(46.dp)
                // Only the opened pairing shows the live presence label. For example, with
                // pairings A and B and A connected, B reads "Not connected".
                val status = if (pairing.pairingId == opened) model.presence.label else "Not connected"
                // A tap only records the pairing; nothing is removed until the alert is confirmed.
                SettingRow(IosGlyphs.laptopComputer, pairing.macName ?: L("Mac"), L(status)) { removing = pairing }
            }
        }
    }

    // While a pairing is recorded, the alert is shown. The first lambda clears the pending
    // pairing, and the trailing one unpairs it.
    removing?.let { pairing ->
        RemoveAlert(pairing.macName ?: L("Mac"), L("Its chats can't be reached from this Android anymore."), { removing = null }) { model.unpair(pairing) }
    }
}

/**
 * Lists every entry of the language choices map in the map's iteration order. The entry whose tag
 * equals the model's interface language is checked.
 */
@Composable
private fun LanguagePage(model: AppModel) {
    PageBar(onBack = { model.pop() })
    SettingsPage {
        PageTitle(L("Language"))
        PageIntro(L("The language of Mireto's buttons and menus. Answers follow the language you write in."))
        SettingsSection(title = null) {
            InterfaceLanguages.choices.entries.forEachIndexed { index, (tag, title) ->
                if (index > 0) SettingsDivider(14.dp)
                // Only "Follow System" is translated; each language keeps its own name.
                ChoiceRow(if (tag == "system") L(title) else title, null, tag == model.interfaceLanguage) {
                    // The tag goes straight to the model; the root row's subtitle then reads it
                    // back from the same map.
                    model.changeInterfaceLanguage(tag)
                }
            }
        }
    }
}

/**
 * Edits the instructions through a draft object rather than writing to the model on each
 * keystroke.
 */
@Composable
private fun InstructionsPage(model: AppModel) {
    // The user id is the key below, so signing into another account while the page is open builds
    // a fresh draft from the model's instructions.
    val owner = model.account.userId
    // The draft belongs to the account it was opened under.
    val draft = remember(owner) { InstructionDraft(model.instructions, owner) }
    // Instructions synced in while the page is open replace an unchanged draft.
    LaunchedEffect(model.instructions) { draft.receive(model.instructions) }
    // Every way off the page saves the draft: back, closing the sheet, signing out.
    DisposableEffect(draft) { DraftSaveOnDispose(draft, model) }
    PageBar(onBack = { model.pop() })
    SettingsPage {
        PageTitle(L("Instructions"))
        PageIntro(L("What Mireto should know about you and how it should answer, in every chat."))
        SettingsSection(title = null, top = 20.dp) {
            // The switch changes only the draft; the model's instructions change when the draft is
            // saved.
            ToggleRow(L("Use Instructions"), draft.enabled) { draft.enabled = it }
        }
        Spacer(Modifier.height(16.dp))
        // The text field also writes only into the draft and is at least six lines tall.
        IosAlertField(
            value = draft.text,
            onValueChange = { draft.text = it },
            placeholder = L("For example: I'm a nurse in Lyon. Keep answers short."),
            minLines = 6,
        )
    }
}
