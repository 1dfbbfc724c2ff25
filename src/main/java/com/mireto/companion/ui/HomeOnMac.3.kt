package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.mireto.companion.AppModel

// Click handler of the runs-on chip: toggles the menu and notifies the model when it opens.
private fun toggleRunsOn(focusManager: FocusManager, model: AppModel, runsOnExpanded: MutableState<Boolean>) {
    focusManager.clearFocus()
    runsOnExpanded.value = !runsOnExpanded.value
    // Only the opening click notifies the model; closing does not.
    if (runsOnExpanded.value) {
        model.runsOnOpened()
    }
}

@Composable
private fun RunsOnMenu(app: AppModel, expanded: Boolean, close: () -> Unit) {
    // Starts false, so even a first composition with expanded already true animates in instead of
    // appearing at once.
    val visibleState = remember { MutableTransitionState(false) }
    // This is set on every recomposition. After closing, currentState stays true until the exit
    // animation ends, which keeps the popup composed.
    visibleState.targetState = expanded
    // Leave the popup out of the composition once it is hidden and its exit animation has finished.
    if (!visibleState.currentState && !visibleState.targetState && visibleState.isIdle) return
    EdgeMenuPopup(310.dp, 0.dp, close) { width: Dp ->
        val spec = tween<Float>(150, easing = LinearOutSlowInEasing)
        // Both directions scale between 95% and full size around the bottom-left corner over 150
        // ms.
        AnimatedVisibility(
            visibleState = visibleState,
            enter = fadeIn(animationSpec = spec) +
                scaleIn(animationSpec = spec, initialScale = 0.95f, transformOrigin = TransformOrigin(0f, 1f)),
            exit = fadeOut(animationSpec = tween(150)) +
                scaleOut(animationSpec = tween(150), targetScale = 0.95f, transformOrigin = TransformOrigin(0f, 1f)),
        ) {
            RunsOnMenuCard(app, close, width)
        }
    }
}
