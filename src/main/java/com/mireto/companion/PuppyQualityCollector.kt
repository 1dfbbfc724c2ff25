/*
 * A singleton collector with no state of its own that forwards every emitted avatar quality to
 * PuppyFeed.setQuality.
 */
package com.mireto.companion

import com.mireto.companion.data.AvatarPrefs
import com.mireto.companion.voice.live.PuppyFeed
import kotlinx.coroutines.flow.FlowCollector

object PuppyQualityCollector : FlowCollector<AvatarPrefs.Quality> {
    override suspend fun emit(value: AvatarPrefs.Quality) { PuppyFeed.setQuality(value) }
}
