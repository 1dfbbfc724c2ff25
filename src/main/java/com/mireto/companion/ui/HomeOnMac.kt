package com.mireto.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.mireto.companion.remote.Presence
import com.mireto.companion.theme.LocalCrystal

/**
 * The when has no else branch, so a new Presence value won't compile until it is given a color.
 */
@Composable
fun Presence.dotColor(): Color = when (this) {
    Presence.ONLINE -> ios.green
    Presence.OFFLINE -> ios.faint
    Presence.BLOCKED -> ios.amber
    Presence.CONNECTING -> LocalCrystal.current.secondary
}

// A background with a red channel below one half is treated as a dark theme.
internal val iconTint: Color
    @Composable get() = Color(if (LocalCrystal.current.background.red < 0.5f) 0xFFD4D4D4 else 0xFF3F3F46)

/**
 * Uses the same red-below-half dark test as iconTint, so dark themes get a heavier black shadow.
 */
val menuShadow: Color
    @Composable get() =
        if (LocalCrystal.current.background.red < 0.5f) Color.Black.copy(alpha = 0.5f)
        else Color(0xFF18181B).copy(alpha = 0.14f)
