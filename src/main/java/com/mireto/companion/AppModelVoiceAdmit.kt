package com.mireto.companion

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError

/** Admits a live voice session through admitLive. */
internal fun AppModel.voiceAdmit(): suspend (CloudCredentials) -> CloudError? =
    { admitLive(it) }
