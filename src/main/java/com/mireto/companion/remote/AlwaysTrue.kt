package com.mireto.companion.remote

// Answers true whatever flag it is given.
internal class AlwaysTrue {
    /**
     * The flag is never read, so this can never return false.
     */
    suspend operator fun invoke(value: Boolean): Boolean = true
}
