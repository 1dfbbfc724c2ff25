/*
 * Fetches hub announcements, speaks their text and reports them back as told, looping only while
 * hubNewsAgain becomes true during a pass. After each fetch, the token, active phase and hub id
 * are rechecked so stale results are dropped.
 */
package com.mireto.companion.voice.live

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Fetches hub announcements and speaks them while the session stays on [hubId]. */
internal suspend fun LiveVoiceSession.hubNewsLoop(
  scope: CoroutineScope,
  initialAway: Boolean,
  initialProgress: Boolean,
  token: Int,
  link: LiveMacLink,
  hubId: String,
) {
  var away = initialAway
  var progress = initialProgress
  try {
    while (true) {
      // Reset each pass; this loop never sets it true, so it repeats only if that happens during
      // the pass.
      hubNewsAgain = false
      // Short pause, then wait for a gap in speech before fetching.
      delay(800)
      if (!waitForSpeechGap(token)) break
      val items = link.announcements(hubId, away, progress)
      if (generation != token || phase != LiveVoiceSession.Phase.active || macSessionId != hubId) break
      if (items != null) {
        if (items.working != null) hubTasksWorking = items.working
        if (items.needs != null && hubNeeds != items.needs) hubNeeds = items.needs
        if (items.text.isNotEmpty()) {
          commentary(items.text)
          if (items.items.any { it.opt("kind") == "progress" }) callAnalytics?.progressTold()
          link.told(hubId, away, items.items)
        }
      }
      if (!hubNewsAgain || generation != token || !scope.isActive) break
      // Only the first fetch sends the initial away and progress flags; later passes send false
      // for both.
      away = false; progress = false
    }
  } finally {
    // A stale token leaves hubNews untouched for the newer generation.
    if (generation == token) hubNews = null
  }
}
