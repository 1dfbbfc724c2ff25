package com.mireto.companion.ui

import android.view.Window
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsControllerCompat
import com.mireto.companion.AppModel
import com.mireto.companion.theme.LocalCrystal

/** Find swap duration, in milliseconds. */
const val FIND_SWAP_MS = 200

@Composable
fun CompanionApp(app: AppModel) {
    // One live-region announcer for the whole app; its region is drawn after the screens.
    val announcer = remember { Announcer() }
    CompositionLocalProvider(LocalAnnouncer provides announcer) { CompanionScreens(app) }
    // Composed after the screens and outside the provider, so the region sits above the screen
    // content in drawing order.
    announcer.Region()
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CompanionScreens(model: AppModel) {
    // Tint the system bar icons to match the screen background.
    val crystal = LocalCrystal.current
    val activity = LocalActivity.current
    DisposableEffect(crystal.background) {
        // LocalActivity can be null, and then the bars are left as they are.
        val window: Window? = activity?.window
        window?.let { w ->
            val controller = WindowInsetsControllerCompat(w, w.decorView)
            // Only the red channel is tested: a background with red 0.96 counts as light and gets
            // dark icons, while red 0.1 gets light icons.
            controller.isAppearanceLightStatusBars = crystal.background.red > 0.5f
            controller.isAppearanceLightNavigationBars = crystal.background.red > 0.5f
        }
        // Nothing is undone on dispose; the next background change sets the bar appearance again.
        onDispose { }
    }

    // Focus manager, handed to the screen content.
    val focus = androidx.compose.ui.platform.LocalFocusManager.current
    val problemOnScreen = problemOnScreen(model.sheet)

    VoiceCallHooks(model)

    OwnerCheckHook(model)

    UpdateHost(model)

    // Sidebar width: open or closed.
    val sidebarReveal = animateDpAsState(
        targetValue = if (model.sidebar) 326.dp else 0.dp,
        label = "sidebar",
    )
    // Back closes whatever is open, innermost first; with nothing open on the home page
    // the handler is disabled and back falls through to the system.
    BackHandler(enabled = model.sidebar || model.sheet != null || model.page != "home") {
        when {
            // Order matters: a settings sheet with pages on its stack pops one page before the
            // sheet itself closes.
            model.sheet == "settings" && model.settingsStack.isNotEmpty() -> model.pop()
            model.sheet != null -> model.sheet = null
            model.sidebar -> model.sidebar = false
            model.finding -> model.endFind()
            model.page == "remotechat" -> model.leaveRemoteChat()
            // A project remote chat goes back to the project.
            model.page == "remote" && model.remoteProjectId != null -> model.showRemote()
            else -> model.newChat()   // back from a chat returns Home
        }
    }

    Box(Modifier.fillMaxSize().background(crystal.sidebar)) {
        // The main screens show only after onboarding is "done" and the user is signed in or has
        // at least one key.
        val showingApp = model.onboarding == "done" && (model.signedIn || model.keys.isNotEmpty())
        RootSwap(model, showingApp, problemOnScreen) {
            ScreensContent(model, focus, crystal, problemOnScreen, sidebarReveal)
        }
    }

    // The model picker has its own sheet; every other sheet but "plus" and "composer"
    // opens in a bottom sheet here.
    if (model.sheet == "models") {
        ModelPickerSheet(
            model,
            { model.sheet = null },
            model::pickFromSheet,
            { model.openSettings("keys") },
        )
    } else if (model.sheet != null && model.sheet !in setOf("plus", "composer")) {
        // Skipping the partial state makes the sheet open straight to full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { model.sheet = null },
            sheetState = sheetState,
            shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
            containerColor = if (model.sheet == "settings") crystal.grouped else crystal.background,
            dragHandle = null,
        ) {
            SheetContent(model, this)
        }
    }

    // The picker's problem alert.
    if (model.sheet == "models") {
        // Clearing the problem, by OK or by dismissing, is what hides this alert.
        model.problem?.let { problem ->
            IosAlert(
                L("Mireto"),
                L(problem),
                listOf(IosAlertAction(L("OK"), onClick = { model.problem = null })),
                { model.problem = null },
            )
        }
    }
}
