/*
 * Renders dismissible feedback toasts from an IosToastState and lays several of them out in a
 * column. rememberIosToast creates one state per call site, hands it each new text through show,
 * and wires its dismissed callback to the caller's latest clear lambda. IosToast reads visible,
 * shown, text and isError from that state, animates in and out, and calls hide both from its own
 * timer and from the close button. IosToastStack only positions the toasts and leaves all timing
 * to each IosToast.
 */
package com.mireto.companion.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal
import kotlinx.coroutines.delay

/** Non-interruptive feedback toast. It hides itself 5 seconds after being
 *  shown, or immediately when its close button is tapped. */
@Composable
fun IosToast(
    state: IosToastState,
    modifier: Modifier = Modifier,
) {
    val colors = LocalCrystal.current
    // A background red channel below 0.5 counts as a dark theme, for example 0.1 gives dark and
    // 0.9 gives light; it only decides whether the shadow is drawn.
    val dark = colors.background.red < 0.5f
    val s = rememberLookup()
    val density = LocalDensity.current
    // The slide distance is turned into whole pixels because slideInVertically takes a pixel
    // offset; the negative value in the enter transition makes the toast come in from above.
    val offPx = with(density) { IosToastState.SLIDE_DP.dp.roundToPx() }
    // Keying on shown as well as visible restarts the timer whenever the state marks a new
    // showing, so each fresh message gets the full SHOWN_MS before hide runs. When hide changes
    // visible, the effect starts again but skips the delay because the condition is false.
    LaunchedEffect(state.shown, state.visible) {
        if (state.visible && state.text != null) {
            delay(IosToastState.SHOWN_MS)
            state.hide()
        }
    }
    val shape = RoundedCornerShape(14.dp)
    AnimatedVisibility(
        visible = state.visible,
        modifier = modifier,
        enter = fadeIn(tween(IosToastState.FADE_MS, easing = EaseOut)) +
            slideInVertically(tween(IosToastState.FADE_MS, easing = EaseOut)) { -offPx },
        exit = fadeOut(tween(IosToastState.FADE_MS, easing = EaseOut)),
    ) {
        // The drop shadow is applied only in the light theme; dark mode gets an empty modifier
        // instead.
        val shadowModifier = if (dark) Modifier else Modifier.dropShadow(
            shape,
            Shadow(radius = 1.5.dp, color = Color(0xFF18181B).copy(alpha = 0.06f), offset = DpOffset(0.dp, 1.dp)),
        )
        // The modifier order matters: the shadow comes before clip so it is not clipped away, and
        // clip comes before background so the fill takes the rounded shape. The start padding sits
        // inside the border, while the end is left to the 44dp close box.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .heightIn(min = 44.dp)
                .then(shadowModifier)
                .clip(shape)
                .background(colors.raised)
                .border(1.dp, colors.stroke, shape)
                .testTag("toast")
                .pointerInput(Unit) { }
                .padding(start = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                if (state.isError) Icons.Filled.Error else Icons.Filled.Info,
                contentDescription = null,
                tint = if (state.isError) colors.red else colors.secondary,
                modifier = Modifier.size(24.dp),
            )
            // Keying on shown builds a new Text node for each showing. The polite live region lets
            // accessibility services read out the message without interrupting.
            key(state.shown) {
                Text(
                    s(state.text.orEmpty()),
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 8.dp)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = colors.text,
                    style = TextStyle(fontSize = 13.sp, lineHeight = 15.67.sp, letterSpacing = smallTextTracking),
                )
            }
            // The close target is 44dp square even though the glyph is 16dp. The button
            // description sits on this Box because the inner icon has a null content description.
            Box(
                Modifier.size(44.dp)
                    .clickable(role = Role.Button) { state.hide() }
                    .semantics { contentDescription = s("Dismiss") },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    IosGlyphs.xmark,
                    contentDescription = null,
                    tint = colors.secondary,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}

/** Remembers a toast state that shows [text] whenever it changes and calls
 *  [clear] when the toast is dismissed. */
@Composable
fun rememberIosToast(text: String?, clear: () -> Unit): IosToastState {
    // With rememberUpdatedState, the lambda stored once in the remembered state always calls the
    // newest clear passed in, and the state itself is never rebuilt.
    val currentClear by rememberUpdatedState(clear)
    val toast = remember {
        IosToastState().also { it.dismissed = { currentClear() } }
    }
    // show runs on the first composition and again each time text changes, including when it
    // changes to null.
    LaunchedEffect(text) { toast.show(text) }
    return toast
}

/** Stacks several toasts vertically. */
@Composable
fun IosToastStack(
    vararg toasts: IosToastState,
    modifier: Modifier = Modifier,
) {
    // The whole stack starts TOP_DP below the top edge, and neighbouring toasts are GAP_DP apart.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = IosToastState.TOP_DP.dp),
        verticalArrangement = Arrangement.spacedBy(IosToastState.GAP_DP.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Toasts are drawn top to bottom in the order they are passed in.
        toasts.forEach { IosToast(it) }
    }
}
