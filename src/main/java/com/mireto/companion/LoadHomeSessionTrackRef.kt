package com.mireto.companion

import com.mireto.companion.data.Analytics

/**
 * Forwards each event name and property map to this analytics instance.
 */
private fun loadHomeSessionTrack(analytics: Analytics): (String, Map<String, Any>) -> Unit = analytics::track
