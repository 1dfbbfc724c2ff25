package com.mireto.companion.ui

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the settings hook when the avatar host leaves composition and
 * dismisses the avatar window, unless the activity is only being recreated
 * for a configuration change.
 */
class AvatarStageHostDispose(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // Cleared before the configuration-change check, so the hook is dropped even when the
        // window survives the recreation.
        AvatarStageUi.openSettings = null
        // A configuration change recreates the host, so the window stays.
        if (activity != null && activity.isChangingConfigurations) return
        AvatarStageUi.dismiss("dismissed")
    }
}
