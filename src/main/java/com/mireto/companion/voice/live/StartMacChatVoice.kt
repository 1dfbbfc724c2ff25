package com.mireto.companion.voice.live

/** Requests a voice from the Mac for the entry's hub session. */
internal suspend fun startMacChatVoice(mac: LiveMacLink, entry: LiveMacLink.Entry): Result<LiveMacLink.Voice> =
  mac.voice(entry.hubId, 12_000)
