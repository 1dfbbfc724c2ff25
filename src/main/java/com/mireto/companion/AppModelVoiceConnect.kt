package com.mireto.companion

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.voice.live.LiveSocket
import org.json.JSONObject

/** Opens a live socket through connectLive. */
internal fun AppModel.voiceConnect(): (CloudCredentials, (JSONObject) -> Unit, (String) -> Unit) -> LiveSocket =
    { creds, onMessage, onFailure -> connectLive(creds, onMessage, onFailure) }
