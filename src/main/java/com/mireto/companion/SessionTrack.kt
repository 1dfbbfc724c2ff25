package com.mireto.companion

import com.mireto.companion.data.Analytics

/** Forwards an analytics event with its properties. */
internal fun Analytics.sessionTrack(
    name: String,
    properties: Map<String, Any?>,
) = track(name, properties)
