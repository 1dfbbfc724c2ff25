package com.mireto.companion

import com.mireto.companion.data.Analytics

/** Forwards unlock-to-answer events to Analytics.track. */
private fun Analytics.unlockToAnswerTrack(): (String, Map<String, Any>) -> Unit =
    { name, properties -> track(name, properties) }
