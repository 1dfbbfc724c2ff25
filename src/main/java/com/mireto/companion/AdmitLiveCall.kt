package com.mireto.companion

import com.mireto.companion.data.CloudCredentials
import com.mireto.companion.data.CloudError

private class AdmitLiveCall(private val model: AppModel) : (suspend (CloudCredentials) -> CloudError) {
    /**
     * Passes credentials straight to AppModel.admitLive and returns its CloudError unchanged.
     */
    override suspend fun invoke(credentials: CloudCredentials) = model.admitLive(credentials)
}
