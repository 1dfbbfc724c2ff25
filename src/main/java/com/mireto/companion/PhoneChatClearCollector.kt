/*
 * Passes each non-null emitted chat id to MacPushes.clearPhoneChat with the stored context. Null
 * emissions are skipped.
 */
package com.mireto.companion

import android.content.Context
import com.mireto.companion.remote.MacPushes
import kotlinx.coroutines.flow.FlowCollector

class PhoneChatClearCollector(private val context: Context) : FlowCollector<String?> {
    override suspend fun emit(value: String?) { if (value != null) MacPushes.clearPhoneChat(context, value) }
}
