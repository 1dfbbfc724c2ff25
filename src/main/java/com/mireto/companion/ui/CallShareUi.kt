package com.mireto.companion.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.mireto.companion.voice.live.PhoneShares

/**
 * The call face's share state, and the taps on its screen and camera controls.
 */
object CallShareUi {

    /** The call's shares, or null when there are none. */
    var shares: PhoneShares? by mutableStateOf(null)

    /** True while the camera is starting; camera taps are ignored then. */
    var starting: Boolean by mutableStateOf(false)

    internal var askScreen: () -> Unit = {}
    /**
     * Both are no-ops until assigned; a tap then still runs its callback but starts nothing.
     */
    internal var startCamera: () -> Unit = {}

    /**
     * Stops the camera share if it is on; otherwise, unless the camera is already starting,
     * runs [tap] and starts the camera.
     *
     * @param tap Runs before the camera is started.
     */
    fun tapCamera(tap: () -> Unit) {
        // With no shares, the tap is ignored and its callback never runs.
        val shares = shares ?: return
        when {
            shares.isCamera -> shares.stopCamera()
            // While the camera is starting, the tap does nothing, callback included.
            starting -> Unit
            else -> {
                tap()
                startCamera()
            }
        }
    }

    /**
     * Stops the screen share if it is on; otherwise runs [tap] and asks for the screen.
     *
     * @param tap Runs before the screen is asked for.
     */
    fun tapScreen(tap: () -> Unit) {
        val shares = shares ?: return
        if (shares.isScreen) shares.stopScreen()
        else {
            tap()
            askScreen()
        }
    }
}
