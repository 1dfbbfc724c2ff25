package com.mireto.companion.ui

import com.mireto.companion.AppModel

/** Pass the home-avatar setting on to the app model. */
class SetHomeAvatar(private val app: AppModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // Every value is forwarded, including repeats of the current setting.
        app.setHomeAvatar(value)
    }
}
