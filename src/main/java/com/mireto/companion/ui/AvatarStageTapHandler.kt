/*
 * Routes taps on the avatar stage: a single tap calls whatever function pokeNow holds, and a
 * double tap calls tap, then sends the fractioned point to PuppyFeed.doubleTap.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.mireto.companion.voice.live.PuppyFeed

import kotlin.reflect.KFunction

/** A single tap pokes; a double tap runs [tap] and hands the tapped point to the puppy. */
internal class AvatarStageTapHandler(
    private val tap: () -> Unit,
    private val pokeNow: State<KFunction<Unit>>,
) : PointerInputEventHandler {
    /**
     * Because onDoubleTap is set, onTap fires only after the double-tap timeout passes, and
     * pokeNow is read at that moment.
     */
    override suspend fun PointerInputScope.invoke() =
        detectTapGestures(
            onTap = { (pokeNow.value as () -> Unit)() },
            onDoubleTap = { offset ->
                tap()
                val (fx, fy) = AvatarStageLayout.fraction(
                    offset.x, offset.y, size.width.toFloat(), size.height.toFloat(),
                )
                PuppyFeed.doubleTap(fx, fy)
            },
        )
}
