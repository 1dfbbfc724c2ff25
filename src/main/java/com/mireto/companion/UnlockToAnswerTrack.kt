package com.mireto.companion

import com.mireto.companion.data.Analytics

/** Forwards unlock-to-answer events to Analytics.track. */
internal fun Analytics.unlockToAnswerTrack(): (String, Map<String, Any>) -> Unit =
    { name, properties -> track(name, properties) }
