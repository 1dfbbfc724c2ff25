/*
 * Turns each (screen, camera, open) emission into at most one share toast plus a haptic. The last
 * screen/camera pair is kept in `was`. The first emission only sets that baseline, and emissions
 * while not open update it without a toast.
 */
package com.mireto.companion.ui

import androidx.compose.runtime.State
import androidx.core.content.edit
import com.mireto.companion.AppModel
import kotlinx.coroutines.flow.FlowCollector

private class CallShareToastCollector(
    private val was: androidx.compose.runtime.MutableState<Pair<Boolean, Boolean>?>,
    private val app: AppModel,
    private val toasts: MediaUi,
    private val lookup: State<(String) -> String>,
) : FlowCollector<Triple<Boolean, Boolean, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, Boolean>) {
        val (screen, camera, open) = value
        val prev = was.value
        was.value = screen to camera
        if (prev == null || !open) return
        // Starts win over stops and screen over camera, so if the screen turns on while the camera
        // turns off, only the screen toast shows.
        val message = when {
            screen && !prev.first -> {
                val seen = app.prefs.getBoolean("screenShareLockNoted", false)
                val sentence = if (seen) {
                    "Sharing this Android's screen"
                } else {
                    // The flag is set before the long text is returned, so only the first screen
                    // share gets the lock notice.
                    app.prefs.edit { putBoolean("screenShareLockNoted", true) }
                    "Sharing this Android's screen. Android can stop sharing when the phone locks, so it stays awake while the call is open here."
                }
                lookup.value(sentence)
            }
            camera && !prev.second -> lookup.value("Sharing your camera")
            prev.first && !screen -> lookup.value("Stopped sharing this Android's screen")
            prev.second && !camera -> lookup.value("Stopped sharing your camera")
            else -> return
        }
        app.callHaptic()
        toasts.showToast(message)
    }
}
