/*
 * Runs the app's remote refresh and clears the refreshing flag even when it throws.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState
import com.mireto.companion.AppModel

internal suspend fun refreshRemote(app: AppModel, refreshing: MutableState<Boolean>) {
    try { app.refreshRemote() } finally { refreshing.value = false }
}
