package com.mireto.companion.ui

/** A `(String) -> Unit` callback that ignores its argument. */
internal object NoOpStringHandler : (String) -> Unit {
    /**
     * Empty on purpose, for callers that need a String callback but no action.
     */
    override fun invoke(it: String) {
    }
}
