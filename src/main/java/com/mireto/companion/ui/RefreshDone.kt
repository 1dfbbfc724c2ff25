/*
 * Ends a refresh indicator after a fixed pause by suspending for 800 milliseconds and then setting
 * the refreshing state back to false.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class RefreshDone(
    private val refreshing: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(800)
        refreshing.value = false
    }
}
