package com.mireto.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import com.mireto.companion.AppModel

// Bottom sheet content shown by CompanionScreens.
@Composable
internal fun ColumnScope.CompanionSheetContent(model: AppModel) {
    AppSheet(model)
}

/** The body of the shell's bottom sheet, laid out in the sheet's [scope]. */
@Composable
fun SheetContent(model: AppModel, scope: ColumnScope) {
    with(scope) { CompanionSheetContent(model) }
}

/** The sheet [AppModel.sheet] names, under the sheet's handle: settings or pairing. */
@Composable
fun AppSheet(model: AppModel) {
    SheetHandle()
    when (model.sheet) {
        "settings" -> SettingsSheet(model)
        "pair" -> PairSheet(model)
    }
}

/**
 * True for a null sheet and for any sheet except these three.
 */
fun problemOnScreen(sheet: String?): Boolean = sheet !in setOf("pair", "settings", "models")

@Composable
internal fun ShellToasts(model: AppModel, toastsProblem: Boolean, modifier: Modifier) {
    val toasts = mutableListOf<IosToastState>()
    if (toastsProblem) toasts.add(
        rememberIosToast(model.problem) {
            model.problem = null
        },
    )
    val draft = rememberIosToast(model.draftProblem) {
        model.draftProblem = null
    }
    val session = model.remoteSession.takeIf { model.page == "remotechat" }
    if (session != null) {
        // Remote chat shows the session's own toasts instead of the app draft toast.
        key(session.sessionId) {
            val problem = rememberIosToast(session.problem) {
                session.problem = null
                // Dismissing also clears the notice, because the notice is shown through this same
                // toast.
                session.notice = null
            }
            // Re-runs whenever the notice changes; a null notice shows nothing.
            LaunchedEffect(session.notice) {
                session.notice?.let { problem.show(it, false) }
            }
            val remoteToasts = toasts + problem + rememberIosToast(session.draftProblem) {
                session.draftProblem = null
            }
            IosToastStack(*remoteToasts.toTypedArray(), modifier = modifier)
        }
    } else {
        if (model.page == "home" || model.page == "chat") {
            toasts.add(draft)
        }
        IosToastStack(*toasts.toTypedArray(), modifier = modifier)
    }
}
