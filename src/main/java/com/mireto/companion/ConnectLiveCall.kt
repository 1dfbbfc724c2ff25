/*
 * Adapts AppModel.connectLive to a plain three-argument function: credentials plus JSON-message
 * and error-text callbacks, returning its LiveSocket.
 */
package com.mireto.companion

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.voice.live.LiveSocket

import org.json.JSONObject

internal class ConnectLiveCall(private val model: AppModel) : ((CloudCredentials, (JSONObject) -> Unit, (String) -> Unit) -> LiveSocket) {
    override fun invoke(credentials: CloudCredentials, onJson: (JSONObject) -> Unit, onError: (String) -> Unit) = model.connectLive(credentials, onJson, onError)
}
