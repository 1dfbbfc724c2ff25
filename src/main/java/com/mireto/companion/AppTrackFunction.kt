/*
 * Wraps Analytics as a function value that forwards each event name and its nullable-valued
 * property map to track.
 */
package com.mireto.companion

import com.mireto.companion.data.Analytics

class AppTrackFunction(private val analytics: Analytics) : (String, Map<String, Any?>) -> Unit {
    override fun invoke(name: String, properties: Map<String, Any?>) = analytics.track(name, properties)
}
