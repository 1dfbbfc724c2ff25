package com.mireto.companion.voice.live

// Clock the session reads its timestamps from.
internal val liveUptime: () -> Double = LiveClock::uptime
