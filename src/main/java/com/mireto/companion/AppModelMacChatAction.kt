/*
 * Runs one chat change on the Mac through a MacService built from the gateway, then applies the
 * local change and tracks the action, unless the connection epoch has moved on meanwhile.
 */
package com.mireto.companion

import com.mireto.companion.protocol.CompanionGateway
import com.mireto.companion.remote.MacService
import com.mireto.companion.remote.RemoteSession

import java.util.concurrent.CancellationException

internal suspend fun AppModel.macChatAction(gateway: CompanionGateway, epoch: Int, id: String, action: String, applyChange: () -> Unit, call: suspend (MacService) -> Unit) {
    try {
        call(MacService(gateway))
        if (epoch != macEpoch) return  // mutation settled on a stale connection — drop the result
        applyChange()
        trackRemote(action)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        if (epoch != macEpoch) return // stale failure — no problem report
        // Only failures on the current connection reach the user, shown against this chat id.
        showRemoteProblem(id, RemoteSession.describe(e))
    }
}
