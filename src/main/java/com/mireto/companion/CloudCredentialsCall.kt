/*
 * Forwards to AppModel.cloudCredentials and returns its result, which may be null.
 */
package com.mireto.companion

import com.mireto.companion.data.CloudCredentials

internal class CloudCredentialsCall(private val model: AppModel) : (suspend () -> CloudCredentials?) {
    override suspend fun invoke() = model.cloudCredentials()
}
