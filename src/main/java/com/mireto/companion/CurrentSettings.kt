package com.mireto.companion

import com.mireto.companion.data.SyncedSettings

// Snapshot of the local settings.
internal suspend fun AppModel.currentSettings() = SyncedSettings(instructions, sharedGroups)
