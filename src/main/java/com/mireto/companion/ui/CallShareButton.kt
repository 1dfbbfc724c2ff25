/*
 * Provides the round call button that starts or stops a camera or screen share, plus its label and
 * glyph. The button reads CallShareUi.shares to decide whether its own share is running. It uses
 * the same label for the click action and the content description, and sends taps to CallShareUi's
 * camera or screen handler along with the haptic callback. callShareLabel and CallShareGlyph
 * depend only on the two flags they are given, so other places can reuse them with the same
 * wording and tint.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MobileScreenShare
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Videocam as OutlinedVideocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mireto.companion.theme.LocalCrystal

/** Round camera or screen share button; lit while that share is running. */
@Composable
fun CallShareButton(
    camera: Boolean,
    enabled: Boolean,
    tap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val crystal = LocalCrystal.current
    val shares = CallShareUi.shares
    // With no host mounted shares is null and the button shows as not sharing.
    val sharing = if (camera) shares?.isCamera == true else shares?.isScreen == true
    val a11y = callShareLabel(camera, sharing)

    // clip comes before background, so the lit fill is round. A disabled button ignores taps and
    // is drawn at 35% opacity. The test tag is "callCamera" or "callScreen".
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (sharing) crystal.primary else Color.Transparent)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClickLabel = a11y,
                onClick = { if (camera) CallShareUi.tapCamera(tap) else CallShareUi.tapScreen(tap) },
            )
            .semantics { contentDescription = a11y }
            .alpha(if (enabled) 1f else 0.35f)
            .testTag(if (camera) "callCamera" else "callScreen"),
        contentAlignment = Alignment.Center,
    ) {
        // plain is always true here, so when not sharing the glyph takes the secondary tint.
        CallShareGlyph(camera = camera, sharing = sharing, plain = true)
    }
}

@Composable
fun callShareLabel(camera: Boolean, sharing: Boolean): String = when {
    camera && sharing -> L("Stop Sharing Camera")
    camera -> L("Share Camera")
    sharing -> L("Stop Sharing Android Screen")
    else -> L("Share Android Screen")
}

@Composable
fun CallShareGlyph(camera: Boolean, sharing: Boolean, plain: Boolean) {
    val crystal = LocalCrystal.current
    // Sharing wins over plain, so a lit button always uses the on-primary tint against its filled
    // background.
    val tint = when {
        sharing -> crystal.onPrimary
        plain -> crystal.secondary
        else -> crystal.text
    }
    // The camera glyph switches between filled and outlined and is 20 dp when plain, 22 dp
    // otherwise. The screen glyph is always the same 22 dp icon, and only its tint shows that
    // sharing is on.
    if (camera) {
        Icon(
            imageVector = if (sharing) Icons.Filled.Videocam else Icons.Outlined.OutlinedVideocam,
            contentDescription = null,
            modifier = Modifier.size(if (plain) 20.dp else 22.dp),
            tint = tint,
        )
    } else {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.MobileScreenShare,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = tint,
        )
    }
}
