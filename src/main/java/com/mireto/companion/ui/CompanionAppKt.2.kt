/*
 * Lays out the companion shell as one stacked Box. The fixed-width sidebar is drawn first, and the
 * main Surface is drawn over it and shifted right by the animated sidebarReveal value, so sliding
 * the surface uncovers the sidebar beneath. The model's sidebar flag drives the surface's corner
 * rounding and what a tap on it does. Toasts and the avatar and call-share hosts come last, so
 * they are drawn above both.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mireto.companion.AppModel
import com.mireto.companion.theme.Crystal

// Builds the main content of the companion screens: the sidebar, the clipped
// surface that holds the shell content, the toasts, and the avatar and share hosts.
@Composable
fun ScreensContent(
    model: AppModel,
    focusManager: FocusManager,
    crystal: Crystal,
    problemOnScreen: Boolean,
    sidebarReveal: State<Dp>,
) {
    // Reading the State through a delegate here makes this composable recompose each time the
    // reveal offset animates.
    val sidebarX by sidebarReveal
    Box {
        // The sidebar width is fixed at 326dp, and the padding keeps its content clear of the
        // status and navigation bars.
        Box(Modifier.width(326.dp).fillMaxHeight().statusBarsPadding().navigationBarsPadding()) {
            // The third argument tells SidebarChats whether a search is active, based on whether
            // the search text is non-empty.
            Sidebar(
                model,
                crystal,
                SidebarChats.sections(model.chats, model.search, model.search.isNotEmpty(), model.remoteChats),
                wide = false,
            )
        }
        // Offsetting by sidebarX moves the whole surface, so at zero it fully covers the sidebar.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .offset(x = sidebarX)
                .clip(RoundedCornerShape(if (model.sidebar) 34.dp else 0.dp))
                .pointerInput(model.sidebar) {
                    // The pointerInput key is model.sidebar, so this tap detector restarts
                    // whenever the sidebar opens or closes.
                    detectTapGestures(onTap = {
                        if (model.sidebar) {
                            // While the sidebar is open, a tap on the shifted surface only closes
                            // it and does not clear focus.
                            model.sidebar = false
                        } else {
                            focusManager.clearFocus()
                        }
                    })
                },
            color = crystal.background,
        ) {
            // The shell content is clipped together with the surface, so it gets the same rounded
            // corners while the sidebar is open.
            companionScreensContent(model, crystal, focusManager)
        }
        // ShellToasts comes after the Surface, so toasts are drawn on top of the shell content.
        ShellToasts(model, problemOnScreen, Modifier.statusBarsPadding())
        // Avatar stage overlay; its edit action opens the avatar settings.
        AvatarStageHost(onEditAvatar = { model.openSettings("avatar") })
        // Call-share studio.
        CallShareHost(model)
        // As the last child, the avatar studio is drawn above every other layer.
        AvatarStudioHost(Modifier.statusBarsPadding())
    }
}
