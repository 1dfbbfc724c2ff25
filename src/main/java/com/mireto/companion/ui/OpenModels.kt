/*
 * Callback object that passes a no-argument invocation on to the app model's openModels action.
 */
package com.mireto.companion.ui

import com.mireto.companion.AppModel

private class OpenModels(
    private val app: AppModel,
) : () -> Unit {
    override fun invoke() {
        app.openModels()
    }
}
