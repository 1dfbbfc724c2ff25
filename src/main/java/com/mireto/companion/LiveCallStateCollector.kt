package com.mireto.companion

import android.content.Context
import com.mireto.companion.voice.live.LiveCallService
import kotlinx.coroutines.flow.FlowCollector

// Takes the model's context directly, since AppModel keeps it private.
class LiveCallStateCollector(private val context: Context) : FlowCollector<LiveCallService.State> {
    /**
     * Each emitted state is forwarded to the service as is, with no filtering.
     */
    override suspend fun emit(value: LiveCallService.State) { LiveCallService.update(context, value) }
}
