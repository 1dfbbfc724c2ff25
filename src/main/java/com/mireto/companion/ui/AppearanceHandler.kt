package com.mireto.companion.ui

import com.mireto.companion.AppModel

/**
 * Appearance-picker handler in the settings: forwards the picked id to
 * [AppModel.changeAppearance].
 */
internal class AppearanceHandler(
    private val app: AppModel,
) : (String) -> Unit {
    /**
     * The picked id reaches the model as given, with no check here.
     */
    override fun invoke(appearance: String) = app.changeAppearance(appearance)
}
