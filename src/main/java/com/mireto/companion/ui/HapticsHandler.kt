package com.mireto.companion.ui

import com.mireto.companion.AppModel

/**
 * Haptics switch handler in the settings: forwards the flag to
 * [AppModel.changeHaptics].
 */
internal class HapticsHandler(
    private val app: AppModel,
) : (Boolean) -> Unit {
    /**
     * The switch value reaches the model unchanged; nothing is stored here.
     */
    override fun invoke(enabled: Boolean) = app.changeHaptics(enabled)
}
