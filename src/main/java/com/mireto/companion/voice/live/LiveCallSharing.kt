package com.mireto.companion.voice.live

/** Which share a frame handed to a call's task came from. */
enum class LiveCallSharing { screen, camera }
