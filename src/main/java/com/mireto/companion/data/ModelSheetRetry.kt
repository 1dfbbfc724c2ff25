package com.mireto.companion.data

/**
 * One-shot flag telling whether the model sheet should retry when a model is picked.
 */
class ModelSheetRetry {
    /**
     * Starts disarmed and only open, close or pick change it, so each arming reports once.
     */
    var armed: Boolean = false
        private set

    /** Arm or disarm the retry. */
    fun open(retry: Boolean) {
        armed = retry
    }

    /** Clear without reporting. */
    fun close() {
        armed = false
    }

    /** Report-and-clear: true if the retry was armed, false otherwise. */
    fun pick(): Boolean = armed.also { armed = false }
}
