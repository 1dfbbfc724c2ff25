package com.mireto.companion

import com.mireto.companion.data.Analytics

/** Forwards voice events to Analytics.track. */
internal fun Analytics.voiceTrack(): (String, Map<String, Any>) -> Unit =
    { name, properties -> track(name, properties) }
