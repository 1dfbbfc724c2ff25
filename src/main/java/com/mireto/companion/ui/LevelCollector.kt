package com.mireto.companion.ui

import com.mireto.companion.voice.live.PuppyFeed
import kotlinx.coroutines.flow.FlowCollector

// Forwards each audio level to the puppy feed.
internal object LevelCollector : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Each level is passed on unchanged, in the order the flow emits it.
        PuppyFeed.level(value)
    }
}
