/*
 * A suspending call that fetches the model's cloud credentials, which may be null.
 */
package com.mireto.companion

import com.mireto.companion.data.CloudCredentials

class CloudCredentialsRef(private val model: AppModel) {
    suspend operator fun invoke(): CloudCredentials? = model.cloudCredentials()
}
