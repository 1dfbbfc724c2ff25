/*
 * Function object that retries one source key against the bound app.
 */
package com.mireto.companion.ui

import com.mireto.companion.AppModel

internal class ModelSheetRetry(private val app: AppModel) : (String) -> Unit {
    override fun invoke(key: String) {
        retry(app, key)
    }
}
