/*
 * Clears the model's typing-in-call flag whenever false is emitted. Emitting true does nothing.
 */
package com.mireto.companion

import kotlinx.coroutines.flow.FlowCollector

class TypingInCallCollector(private val model: AppModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) { if (!value) model.setTypingInCall(false) }
}
