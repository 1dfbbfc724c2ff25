/*
 * Does the same as RemoveUnreadable and passes a no-argument call on to the app model's
 * removeUnreadable.
 */
package com.mireto.companion.ui

import com.mireto.companion.AppModel

private class RemoveUnreadableHome(
    private val app: AppModel,
) : () -> Unit {
    override fun invoke() {
        app.removeUnreadable()
    }
}
