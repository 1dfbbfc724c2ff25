/*
 * Forwards each event name and property map to Analytics.track unchanged.
 */
package com.mireto.companion

import com.mireto.companion.data.Analytics

internal class SessionTracker(private val analytics: Analytics) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(eventName: String, props: Map<String, Any?>) = analytics.track(eventName, props)
}
