/*
 * Holds the speech settings card's state: a cloud voice list fetched on demand, and a mapping from
 * installed platform text-to-speech voices to display entries. loadXaiVoices fills xaiVoices at
 * most once successfully, skipping demo mode and missing credentials. systemVoices is a pure
 * transformation that filters by the device language and sorts by quality, then name.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.mireto.companion.AppModel
import com.mireto.companion.data.SpeechVoices
import com.mireto.companion.voice.CloudSpeech
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException

/** The Settings → Speech card's shared state + cloud-voice fetch. */
object SpeechSettings {
    const val SAMPLE_ID = "tts-sample"

    // Cloud (xAI) voice inventory, fetched once; null until loaded.
    var xaiVoices by mutableStateOf<List<SpeechVoices.Voice>?>(null)

    /**
     * Blocks overlapping fetches; it is reset in finally, so a failed or cancelled attempt does
     * not block later ones.
     */
    private var loadingXai = false

    suspend fun loadXaiVoices(app: AppModel) {
        // Returns early when a fetch is already running, voices are loaded, or demo mode is
        // active.
        if (loadingXai || xaiVoices != null || app.demo != null) return
        loadingXai = true
        try {
            // With no credentials nothing is assigned, so xaiVoices stays null and a later call
            // tries again.
            app.cloudCredentials()?.let { creds ->
                xaiVoices = CloudSpeech(app.wire.client).xaiVoices(creds)
            }
        } catch (e: Exception) {
            // Failures are dropped so a later call can retry; cancellation still propagates.
            if (e is CancellationException) throw e
        } finally {
            loadingXai = false
        }
    }

    /** System voices for the host language, best quality first, then by name. */
    fun systemVoices(installed: List<android.speech.tts.Voice>): List<SpeechVoices.Voice> {
        // Keeps the first two characters of the default tag, so "en-US" becomes "en", and voices
        // match when their locale tag starts with that prefix.
        val lang = Locale.getDefault().toLanguageTag().take(2)
        return installed
            .filter { it.locale.toLanguageTag().startsWith(lang) }
            .sortedWith(
                compareByDescending<android.speech.tts.Voice> { it.quality }
                    .thenBy { SpeechVoices.systemVoiceName(it.name) },
            )
            .map { v ->
                val quality = when {
                    v.quality >= android.speech.tts.Voice.QUALITY_VERY_HIGH -> "Premium"
                    v.quality >= android.speech.tts.Voice.QUALITY_HIGH -> "Enhanced"
                    else -> ""
                }
                // An empty country yields an empty string and is dropped from the detail;
                // otherwise the country's name in the default locale follows the quality label
                // after " · ".
                val country = v.locale.country.takeIf { it.isNotEmpty() }
                    ?.let { Locale("", it).getDisplayCountry(Locale.getDefault()) }.orEmpty()
                SpeechVoices.Voice(
                    id = v.name,
                    name = SpeechVoices.systemVoiceName(v.name),
                    detail = listOf(quality, country).filter { it.isNotEmpty() }.joinToString(" · "),
                )
            }
    }
}
