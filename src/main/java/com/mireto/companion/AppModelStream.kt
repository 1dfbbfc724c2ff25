package com.mireto.companion

import com.mireto.companion.data.WireDelta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hands a delta to onDelta on the main dispatcher. */
internal suspend fun streamDelta(onDelta: (WireDelta) -> Unit, delta: WireDelta) =
    withContext(Dispatchers.Main) { onDelta(delta) }
