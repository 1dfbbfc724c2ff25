package com.mireto.companion.voice.live

// Wall clock in milliseconds.
internal val liveNow: () -> Long = System::currentTimeMillis
