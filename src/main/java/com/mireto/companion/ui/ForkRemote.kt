/*
 * Adapts the app model's forkRemote action to a function that takes a remote turn and passes it
 * through unchanged.
 */
package com.mireto.companion.ui

import com.mireto.companion.AppModel
import com.mireto.companion.remote.RemoteTurn

private class ForkRemote(
    private val app: AppModel,
) : (RemoteTurn) -> Unit {
    override fun invoke(turn: RemoteTurn) {
        app.forkRemote(turn)
    }
}
