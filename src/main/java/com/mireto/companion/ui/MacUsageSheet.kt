/*
 * Shows chat usage in a modal bottom sheet, fetching it through the supplied suspend loader and
 * keeping the result, any load error, the chosen panel and the selection in remembered state. A
 * LaunchedEffect keyed on reloadKey runs the loader on first composition and again each time that
 * counter changes, then clears refreshing. The sheet itself only draws its frame and drag handle,
 * and hands every state holder, along with close, to macUsageSheetContent.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.ChatUsage
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.theme.LocalCrystal
import java.util.concurrent.CancellationException

// Tabular figures, so numbers line up.
private val tnum = TextStyle(fontFeatureSettings = "tnum")

/**
 * The sheet owns no data: load supplies the usage, and close is passed as the dismiss handler and
 * on to the content.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MacUsageSheet(
    load: suspend () -> ChatUsage,
    close: () -> Unit,
) {
    val crystal = LocalCrystal.current
    val ios = com.mireto.companion.ui.ios
    val usage = remember { mutableStateOf<ChatUsage?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }
    // Starts at "context", but the first successful load into an empty sheet replaces it with
    // whatever MacUsageNotes.firstPanel returns.
    val panel = remember { mutableStateOf("context") }
    val selection = remember { mutableStateOf<String?>(null) }
    // Bumped by the refresh button.
    val reloadKey = remember { mutableIntStateOf(0) }
    // Only the refresh button spins the header; the initial fetch never does.
    val refreshing = remember { mutableStateOf(false) }

    // Fires on open and on refresh; a load into an empty sheet picks a default panel.
    LaunchedEffect(reloadKey.intValue) {
        try {
            val loaded = load()
            // This is checked before usage is assigned, so only the first successful load picks
            // the panel and a refresh leaves the current panel alone.
            if (usage.value == null) panel.value = MacUsageNotes.firstPanel(loaded)
            // The usage is only replaced on success (a failed refresh keeps the
            // cached data on screen), and the error only surfaces when none was cached.
            usage.value = loaded
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, from leaving composition or from a new reloadKey,
            // ends the effect instead of being shown as a failure.
            throw e
        } catch (e: Exception) {
            if (usage.value == null) failure.value = RemoteSession.describe(e)
        }
        // Reached after a success or an ordinary failure, so the spinner stops either way; a
        // cancellation skips it.
        refreshing.value = false
    }

    // Passing false lets the sheet rest partly expanded instead of opening straight to full
    // height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)
    val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        shape = shape,
        containerColor = ios.menu,
        dragHandle = {
            // Notch at top centre.
            Box(
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp).height(36.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                // At 40 by 5 dp, a 50 percent corner radius gives the pill fully rounded ends.
                Box(
                    modifier = Modifier
                        .size(width = 40.dp, height = 5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(com.mireto.companion.ui.ios.systemGray5.copy(alpha = 0.85f)),
                )
            }
        },
    ) {
        // The state holders themselves are passed rather than their values, so the content can
        // read and write them.
        macUsageSheetContent(crystal, close, usage, panel, selection, refreshing, reloadKey, failure)
    }
}
