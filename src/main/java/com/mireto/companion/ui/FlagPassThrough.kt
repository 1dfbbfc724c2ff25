package com.mireto.companion.ui

/** Returns the flag it is given unchanged. */
private class FlagPassThrough : suspend (Boolean) -> Boolean {
    /**
     * Never suspends, so the result is always exactly the argument.
     */
    override suspend fun invoke(value: Boolean): Boolean = value
}
