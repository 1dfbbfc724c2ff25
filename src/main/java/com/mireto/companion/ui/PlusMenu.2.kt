/*
 * Shows the plus menu in a popup that scales and fades in and out; PlusMenu turns `expanded` into
 * a transition state that keeps the popup composed until the exit animation ends. EdgeMenuPopup
 * places the popup with EdgeMenuPosition, fits a padded box to the available width and passes the
 * resulting menu width down to PlusMenuCard. A dismiss request from the popup, or a tap the box
 * detects, calls close.
 */
package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

@Composable
fun PlusMenu(
    expanded: Boolean,
    remaining: Int,
    pickers: DraftPickers,
    web: Boolean,
    links: Boolean,
    images: Boolean,
    setTool: (String, Boolean) -> Unit,
    close: () -> Unit,
) {
    // Starting at false means the first open animates in from hidden, and because the state is
    // remembered the exit can still play after `expanded` turns false.
    val transition = remember { MutableTransitionState(false) }
    // Updated on every recomposition, so AnimatedVisibility runs the enter or exit whenever
    // `expanded` flips.
    transition.targetState = expanded
    // Drop the popup once it is closed and the exit animation has finished.
    if (!transition.currentState && !transition.targetState && transition.isIdle) return

    val ltr = LocalLayoutDirection.current == LayoutDirection.Ltr
    // Scales from the bottom-start corner: bottom-left in left-to-right layouts, bottom-right in
    // right-to-left ones.
    val origin = if (ltr) TransformOrigin(0f, 1f) else TransformOrigin(1f, 1f)
    EdgeMenuPopup(
        width = 326.dp,
        gap = 4.dp,
        close = close,
    ) { menuWidth ->
        val spec = tween<Float>(150, easing = LinearOutSlowInEasing)
        AnimatedVisibility(
            visibleState = transition,
            enter = fadeIn(spec) + scaleIn(spec, initialScale = 0.95f, transformOrigin = origin),
            exit = fadeOut(spec) + scaleOut(spec, targetScale = 0.95f, transformOrigin = origin),
        ) {
            PlusMenuCard(
                remaining,
                pickers,
                web,
                links,
                images,
                setTool,
                close,
                menuWidth,
            )
        }
    }
}

@Composable
fun EdgeMenuPopup(
    width: Dp,
    gap: Dp,
    close: () -> Unit,
    content: @Composable (Dp) -> Unit,
) {
    val density = LocalDensity.current
    val dismissInset = 12.dp
    val alignmentInset = 28.dp
    // Pixel offsets are rebuilt only when the gap or density changes; at density 2, the 4dp gap
    // becomes 8px and the 28dp inset becomes 56px.
    val popupPositionProvider = remember(gap, density) {
        EdgeMenuPosition(
            with(density) { gap.roundToPx() },
            with(density) { alignmentInset.roundToPx() },
        )
    }
    // With clipping disabled, the popup may extend past the window bounds.
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = close,
        properties = PopupProperties(
            focusable = true,
            clippingEnabled = false,
        ),
    ) {
        BoxWithConstraints(
            propagateMinConstraints = false,
        ) {
            // At maxWidth 360dp the menu keeps 326dp and the end inset is 360 - 12 - 326 = 22dp;
            // at 300dp the menu shrinks to 276dp and the end inset is 12dp.
            val menuWidth = minOf(width, maxWidth - dismissInset * 2)
            // Keep the menu inside the screen edges; the end inset shrinks when space runs out.
            val size = Modifier
                .pointerInput(Unit) {
                    // Covers the whole padded box, insets included, so a tap the card does not
                    // consume closes the menu.
                    detectTapGestures { close() }
                }
                .padding(
                    start = dismissInset,
                    top = alignmentInset,
                    end = (maxWidth - dismissInset - menuWidth).coerceIn(0.dp, alignmentInset),
                    bottom = alignmentInset,
                )
            Box(
                modifier = size,
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = false,
            ) {
                // Content receives the clamped width, not the requested width.
                content(menuWidth)
            }
        }
    }
}
