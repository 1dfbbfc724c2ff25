/*
 * Shared Compose pieces: an icon button that can give haptic feedback before its action, an image
 * decoded from bundled assets, and a header that crossfades between a find bar and the page
 * header. Colors and the haptics setting come from composition locals.
 */
package com.mireto.companion.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import android.graphics.BitmapFactory
import com.mireto.companion.AppModel
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled


@Composable
fun Action(icon: ImageVector, label: String, onClick: () -> Unit, filled: Boolean = false, size: Dp = 22.dp) {
    val crystal = LocalCrystal.current
    val haptics = LocalHapticFeedback.current
    val hapticsEnabled = LocalHapticsEnabled.current
    // Wraps the click so it gives haptic feedback first when haptics are enabled
    val click: () -> Unit = remember(hapticsEnabled, haptics, onClick) {
        {
            // The lambda is remembered on hapticsEnabled, haptics and onClick, so changing the
            // setting rebuilds it instead of keeping an old flag.
            if (hapticsEnabled) haptics.performHapticFeedback(HapticFeedbackType.VirtualKey)
            onClick()
        }
    }
    // The touch target stays 44dp whatever size is, since size only scales the glyph; filled adds
    // a circle in crystal.raised behind it.
    IconButton(onClick = click,
               modifier = Modifier.size(44.dp).then(
                   if (filled) Modifier.background(crystal.raised, CircleShape) else Modifier)) {
        Glyph(icon, label, size)
    }
}

// Loads an image bundled under the app's "images/" assets folder
@Composable
fun Asset(path: String, label: String?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Cached per path, so a new path reopens and decodes the file; use closes the stream even if
    // decoding throws.
    val bitmap = remember(path) {
        context.assets.open("images/" + path).use { BitmapFactory.decodeStream(it).asImageBitmap() }
    }
    Image(bitmap, label, modifier)
}

@Composable
fun Header(app: AppModel) {
    // The find bar shows only when finding is true on "chat" or "remotechat"; other pages keep the
    // normal header.
    Crossfade(targetState = app.finding && (app.page == "chat" || app.page == "remotechat"),
              animationSpec = tween(200, easing = EaseOut), label = "find") { found ->
        if (found) FindBar(app) else PageHeader(app)
    }
}
