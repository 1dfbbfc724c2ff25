package com.mireto.companion

import com.mireto.companion.data.await
import okhttp3.Request

/** Runs the request on the shared client and returns the body bytes with the status code. */
internal suspend fun fetchVoiceBytes(model: AppModel, request: Request): Pair<ByteArray, Int> =
    model.wire.client.newCall(request).await().use { response ->
        (response.body?.bytes() ?: ByteArray(0)) to response.code
    }
