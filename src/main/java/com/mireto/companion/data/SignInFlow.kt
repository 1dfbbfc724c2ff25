package com.mireto.companion.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The state of a sign-in attempt in a browser tab: running while the tab
 *  is out, and settled when the user comes back without a callback. */
class SignInFlow {
    /** Whether an attempt is under way; observed by the screen. */
    var running by mutableStateOf(false)
        private set

    /** Whether the current attempt was started quietly. */
    var quiet = false
        private set

    private var away = false
    private var called = false

    /** [open] launches the tab; a thrown open ends the attempt and returns
        [failure]. Null otherwise, also when an attempt is already running,
        so a second tap starts nothing. */
    fun start(quiet: Boolean = false, open: () -> Unit): String? {
        if (running) return null
        running = true
        away = false
        called = false
        this.quiet = quiet
        return try {
            open()
            null
        } catch (e: Exception) {
            running = false
            failure
        }
    }

    fun left() {
        if (running) away = true
    }

    fun returned() {
        called = true
    }

    /** Back with no callback behind it: the attempt ends now. */
    fun resumed() {
        if (running && away && !called) running = false
        away = false
    }

    /** Everything came home. */
    fun finished() {
        running = false
        away = false
        called = false
        quiet = false
    }

    companion object {
        /** What a failed attempt reads as. */
        const val failure = "Sign-in didn't finish. Try again."
    }
}
