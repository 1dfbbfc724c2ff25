package com.mireto.companion.voice.live

import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Waits up to three seconds for [lastSaves] to finish, then requests a voice from the Mac
 * for [sessionId].
 */
internal suspend fun prepareMacChat(
  lastSaves: Job?, mac: LiveMacLink, sessionId: String,
): Result<LiveMacLink.Voice> {
  // On timeout the voice request proceeds anyway; the unfinished save is not cancelled.
  if (lastSaves != null) withTimeoutOrNull(3_000) { lastSaves.join() }
  return mac.voice(sessionId, 12_000)
}
