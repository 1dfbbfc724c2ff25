/*
 * Applies one streamed WireDelta, on the main dispatcher, to the reply being built in the active
 * chat. The message whose id equals currentReplyId gets the delta's text and thinking appended and
 * its replay entry added, while other messages pass through unchanged. lastSave and currentReplyId
 * are refs shared with the caller, and lastSave holds the last write time used to throttle update.
 */
package com.mireto.companion

import com.mireto.companion.data.WireDelta
import com.google.gson.JsonArray
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppModel.startReplyDelta(
    chatId: String,
    lastSave: Ref.LongRef,
    currentReplyId: Ref.ObjectRef<String?>,
    delta: WireDelta,
) {
    withContext(Dispatchers.Main) {
        // Deltas for a chat that is not the active one are dropped.
        if (active?.chat?.id != chatId) return@withContext
        val current = active!!
        active = current.copy(
            messages = current.messages.map { message ->
                if (message.id != currentReplyId.element) return@map message
                val replay = JsonArray()
                (message.replay as? JsonArray)?.forEach { replay.add(it) }
                delta.replay?.let { replay.add(it) }
                // A tool call with an existing id replaces that call and moves to the end of the
                // list.
                val toolCalls = delta.toolCall?.let { call ->
                    message.toolCalls.filterNot { it.id == call.id } + call
                } ?: message.toolCalls
                message.copy(
                    text = message.text + delta.text,
                    thinking = message.thinking + delta.thinking,
                    toolCalls = toolCalls,
                    replay = if (replay.size() > 0) replay else null,
                )
            },
        )
        // Persist at most every 700 ms while the reply streams in.
        if (System.currentTimeMillis() - lastSave.element > 700) {
            update(active!!)
            lastSave.element = System.currentTimeMillis()
        }
    }
}
