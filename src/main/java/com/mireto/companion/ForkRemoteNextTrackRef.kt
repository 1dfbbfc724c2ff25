/*
 * Binds one Analytics instance's track method as a callback taking a name and a map.
 */
package com.mireto.companion

import com.mireto.companion.data.Analytics

internal fun forkRemoteNextTrack(analytics: Analytics): (String, Map<String, Any?>) -> Unit = analytics::track
