/*
 * Merges remote synced settings into the local instructions and shared groups, then carries the
 * effects into prefs and live state. The llm, tts and avatar voice groups are captured before the
 * merge, so the model choice, live voice and reader setup change only when those groups differ.
 * The image model is applied on every call. The merged settings are saved to the store last.
 */
package com.mireto.companion

import com.mireto.companion.data.CloudTools
import com.mireto.companion.data.LiveVoices
import com.mireto.companion.data.ModelChoice
import com.mireto.companion.data.SyncedSettings

// Merges the synced settings into the local state and persists the result.
internal suspend fun AppModel.applySettings(remote: SyncedSettings): Boolean {
    val previousSettings = SyncedSettings(instructions, sharedGroups).merged(remote)
    // Snapshots are JSON strings, so the change check compares content; an absent group gives
    // null.
    val previousLLM = sharedGroups["llm"]?.toString()
    val previousTTS = sharedGroups["tts"]?.toString()
    val previousVoice = sharedGroups["avatar"]?.opt("voice") as? String

    instructions = previousSettings.instructions
    sharedGroups = previousSettings.groups
    prefs.edit().putBoolean("instructions_enabled", instructions.enabled)
        .putString("instructions", instructions.text)
        .putLong("instructions_updated", instructions.updatedAt).apply()

    if (sharedGroups["llm"]?.toString() != previousLLM) {
        sharedGroups["llm"]?.let { llm ->
            val family = providerFamily(llm.optString("provider"))
            // Family "mireto_ai" maps to the cloud source; other families take the first key whose
            // preset matches, and no match leaves the choice unchanged.
            val id = when (family) {
                "mireto_ai" -> "cloud"
                else -> keys.firstOrNull { it.preset.analyticsProvider == family }?.id
            }
            if (id != null) {
                llm.optString("modelName").takeIf(String::isNotBlank)?.let {
                    choice = ModelChoice(id, llm.getString("modelName"))
                    prefs.edit().putString("model_source", choice.source).putString("model_id", choice.model).apply()
                }
            }
        }
    }
    // Only names listed in CloudTools.imageModels are accepted.
    sharedGroups["image_create"]?.let { image ->
        image.optString("modelName").takeIf { it in CloudTools.imageModels }?.let {
            imageModel = it
            prefs.edit().putString("image_model", it).apply()
        }
    }
    val voice = sharedGroups["avatar"]?.opt("voice") as? String
    if (voice != previousVoice) {
        LiveVoices.valid(voice)?.let {
            liveVoice = it
            prefs.edit().putString("phoneLiveVoice", it).apply()
        }
    }

    if (sharedGroups["tts"]?.toString() != previousTTS) {
        configureReader()
    }

    store.saveSyncData("settings", previousSettings.json().toString().toByteArray())
    // The result is hasNewer of the merged settings checked against remote.
    return previousSettings.hasNewer(remote)
}
