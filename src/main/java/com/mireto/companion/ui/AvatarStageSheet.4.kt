/*
 * Drives a bottom sheet's height and its header controls. During a drag, dragSheet moves an
 * Animatable height directly, clamped between zero and the large height. On release, settleSheet
 * picks a detent, writes it into the shared AvatarSheetState, then springs the height there.
 * SheetHeader's tabs and close button write to that same state, and tab changes give optional
 * haptic feedback.
 */
package com.mireto.companion.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.SpringSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.mireto.companion.data.AvatarSheet
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.theme.LocalHapticsEnabled
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.settleSheet(
    height: Animatable<Float, AnimationVector1D>, halfHeight: Float, largeHeight: Float, fastFling: Float, state: AvatarSheetState,
    spec: SpringSpec<Float>, velocity: Float,
) {
    // The detent comes from the current height and release velocity, with fastFling passed to
    // settle as a threshold; each branch updates state before any animation starts.
    when (AvatarSheetState.settle(height.value, velocity, halfHeight, largeHeight, fastFling)) {
        AvatarSheetState.Detent.Gone -> state.dismiss()
        AvatarSheetState.Detent.Half -> state.large = false
        AvatarSheetState.Detent.Large -> state.large = true
    }
    // The target is read from state after the update above, so the spring follows whatever branch
    // ran. Velocity is negated because height shrinks as dy grows, as dragSheet subtracts dy.
    launch {
        // Animate to the detent the state just settled on, carrying the fling velocity.
        val target = when {
            !state.shown -> 0f
            state.large -> largeHeight
            else -> halfHeight
        }
        height.animateTo(target, spec, initialVelocity = -velocity)
    }
}

internal fun CoroutineScope.dragSheet(height: Animatable<Float, AnimationVector1D>, largeHeight: Float, dy: Float) {
    // snapTo skips animation so the sheet tracks the finger. Example: height 300 and dy 40 give
    // 260; with largeHeight 600, dy -400 gives 700, clamped to 600.
    launch { height.snapTo((height.value - dy).coerceIn(0f, largeHeight)) }
}

@Composable
internal fun rememberSheetHaptic(): () -> Unit {
    val haptic = LocalHapticFeedback.current
    val hapticsEnabled = LocalHapticsEnabled.current
    // Keyed on both locals so the callback is rebuilt when haptics are toggled; when disabled it
    // does nothing.
    return remember(hapticsEnabled, haptic) {
        { if (hapticsEnabled) haptic.performHapticFeedback(HapticFeedbackType.VirtualKey) }
    }
}

@Composable
internal fun SheetHeader(state: AvatarSheetState, modifier: Modifier) {
    val haptic = rememberSheetHaptic()
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SheetTabs(
            tab = state.page,
            modifier = Modifier.weight(1f),
            onSelect = { tab ->
                if (tab != state.page) {
                    haptic()
                    state.show(tab)
                }
            },
        )

        // Resolved during composition and captured by the semantics block below.
        val closeLabel = L("Close")
        Box(
            modifier = Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(ios.controlFill)
                .clickable(role = Role.Button) { state.dismiss() }
                .semantics { contentDescription = closeLabel }
                .testTag("avatarSheetClose"),
            contentAlignment = Alignment.Center,
        ) {
            // No description of its own, because the clickable Box around it carries the close
            // label for accessibility.
            Icon(
                IosGlyphs.xmark,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = LocalCrystal.current.secondary,
            )
        }
    }
}
