package com.mireto.companion.voice.live

import com.mireto.companion.voice.SpeechSlice

/** Passes [slice] to the puppy, or resets its speech when null; ignored once [token] is stale. */
internal fun LiveVoiceSession.speechUpdate(token: Int, slice: SpeechSlice?) {
  // Slices from an older session are dropped so they never reach the puppy.
  if (generation != token) return
  if (slice != null) puppy.speech(slice) else puppy.speechReset()
}
