package com.mireto.companion.ui

import android.speech.tts.Voice
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import com.mireto.companion.AppModel
import com.mireto.companion.data.SpeechVoices
import com.mireto.companion.theme.LocalHapticsEnabled

// The spoken-answer voice: provider, voice and a sample to hear it.
@Composable
fun SpeechSettingsPage(model: AppModel) {
    val l = rememberLookup()
    val readAloud = model.readAloud
    val haptic = LocalHapticFeedback.current
    val haptics = LocalHapticsEnabled.current
    // The device's voices are enumerated once, the first time the system
    // provider is shown.
    var systemVoices by remember { mutableStateOf<List<Voice>?>(null) }
    // Keyed on the provider, so this runs again on every provider change.
    LaunchedEffect(readAloud.provider) {
        // Cloud voices are loaded the moment this provider is picked.
        if (readAloud.provider == SpeechVoices.Provider.XAI) SpeechSettings.loadXaiVoices(model)
        if (readAloud.provider == SpeechVoices.Provider.SYSTEM && systemVoices == null) {
            systemVoices = com.mireto.companion.voice.SpeechReader.installedVoices()
        }
    }
    // A preview still playing when the page is left is cut off.
    DisposableEffect(Unit) {
        onDispose {
            // Only this page's own sample is stopped; a reading started elsewhere keeps playing.
            if (com.mireto.companion.voice.SpeechReader.speakingId == PREVIEW_ID) {
                com.mireto.companion.voice.SpeechReader.stop()
            }
        }
    }
    // Voices offered for the current provider.
    val voices = when (readAloud.provider) {
        SpeechVoices.Provider.SYSTEM ->
            // The empty id lets the reader follow each answer's own language.
            listOf(
                SpeechVoices.Voice(
                    id = "",
                    name = "Automatic",
                    detail = "Matches each answer's language",
                )
            ) + SpeechSettings.systemVoices(systemVoices ?: emptyList())
        // While no cloud list is loaded (null), the built-in xAI list is offered instead.
        SpeechVoices.Provider.XAI -> SpeechSettings.xaiVoices ?: SpeechVoices.xai
        SpeechVoices.Provider.SONIOX -> SpeechVoices.soniox
    }
    PageBar(onBack = { model.pop() })
    SettingsPage {
        PageTitle(L("Text-to-Speech"))
        PageIntro("The voice that reads answers aloud when you tap Read aloud.")
        SettingsSection(title = L("Provider"), note = SpeechVoices.macNote(model.ttsGroup, l)) {
            SpeechVoices.Provider.entries.forEachIndexed { index, provider ->
                if (index > 0) SettingsDivider(14.dp)
                ChoiceRow(
                    title = provider.title(l),
                    subtitle = provider.subtitle(l),
                    selected = provider == readAloud.provider,
                ) { pick(model, haptics, haptic, provider) }
            }
        }
        SettingsSection(
            title = L("Voice"),
            note = if (readAloud.provider == SpeechVoices.Provider.SYSTEM) {
                "Voices on this Android are free. Download more in Android Settings › Accessibility › Text-to-speech output."
            } else "Cloud voices use a few points for each answer read aloud.",
        ) {
            voices.forEachIndexed { index, voice ->
                if (index > 0) SettingsDivider(14.dp)
                ChoiceRow(
                    title = voice.name,
                    subtitle = voice.detail,
                    selected = voice.id == readAloud.voice,
                ) { pick(model, haptics, haptic, readAloud.provider, voice.id) }
            }
        }
        // The sample runs through the shared reader, so tapping again stops it.
        SettingsSection(title = null, top = 16.dp) {
            SettingRow(
                icon = IosGlyphs.playCircle,
                title = L("Play a sample"),
                detail = if (com.mireto.companion.voice.SpeechReader.speakingId == PREVIEW_ID) "Playing" else null,
                onClick = {
                    // Automatic gets a generic line; a chosen voice introduces
                    // itself by name.
                    val line = if (readAloud.voice.isEmpty()) {
                        "Hi! This is how answers sound when Mireto reads them aloud."
                    } else {
                        // Only the text after the last " · " in the summary is used as the name;
                        // for "A · B" that is "B", and a summary without the separator is used
                        // whole.
                        val name = SpeechVoices.summary(readAloud, SpeechSettings.xaiVoices, l)
                            .split(" · ").last()
                        "Hi, I'm $name. This is how answers sound when Mireto reads them aloud."
                    }
                    com.mireto.companion.voice.SpeechReader.toggle(PREVIEW_ID, line)
                },
            )
        }
    }
}

/** Speaking id of this page's own sample reading. */
private const val PREVIEW_ID = "tts-sample"

private fun pick(
    model: AppModel,
    haptics: Boolean,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    provider: SpeechVoices.Provider,
    voice: String? = null,
) {
    // Each provider keeps its own stored voice under a key ending in its raw name, so switching
    // back to a provider restores the voice last chosen for it.
    val key = "readAloud.voice.${provider.raw}"
    // Without a voice, the provider's stored voice or its default is used.
    val stored = voice ?: model.prefs.getString(key, null) ?: provider.defaultVoice
    model.prefs.edit { putString(key, stored) }
    // A sample still playing won't keep describing the old voice now that
    // another one is chosen.
    if (com.mireto.companion.voice.SpeechReader.speakingId == PREVIEW_ID) {
        com.mireto.companion.voice.SpeechReader.stop()
    }
    // The tap is felt only when haptics are enabled in the app.
    if (haptics) haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    model.setReadAloud(provider, stored)
}
