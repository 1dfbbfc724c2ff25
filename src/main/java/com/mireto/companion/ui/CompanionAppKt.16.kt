package com.mireto.companion.ui

// Throws the given throwable unchanged, whatever its checked type.
@Suppress("UNCHECKED_CAST")
private fun <T : Throwable> rethrow(thrown: Throwable): Nothing {
    // Kotlin has no checked exceptions, so this propagates it as is.
    throw thrown
}
