/*
 * Binds the given Analytics instance's track method as a name-and-map callback.
 */
package com.mireto.companion

import com.mireto.companion.data.Analytics

internal fun loadHomeSessionTrack(analytics: Analytics): (String, Map<String, Any?>) -> Unit = analytics::track
