/*
 * Wraps Analytics as a function value for non-null property maps and forwards each event to track.
 */
package com.mireto.companion

import com.mireto.companion.data.Analytics

class LanguageTrackFunction(private val analytics: Analytics) : (String, Map<String, Any>) -> Unit {
    override fun invoke(name: String, properties: Map<String, Any>) = analytics.track(name, properties)
}
