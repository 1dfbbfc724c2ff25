package com.mireto.companion

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError

internal class AdmitLiveCall(private val model: AppModel) : (suspend (CloudCredentials) -> CloudError?) {
    /**
     * Passes credentials straight to AppModel.admitLive and returns its CloudError unchanged
     * (null when the call is admitted).
     */
    override suspend fun invoke(credentials: CloudCredentials) = model.admitLive(credentials)
}
