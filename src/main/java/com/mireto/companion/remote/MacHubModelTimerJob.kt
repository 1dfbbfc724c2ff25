package com.mireto.companion.remote

import kotlinx.coroutines.delay

/** Runs [action] once after [ms] milliseconds. */
private suspend fun timerJob(ms: Long, action: () -> Unit) {
    // Cancelling before the delay ends means action never runs.
    delay(ms)
    action()
}
