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
    // Starts on "context", the same panel the refresh tap resets to.
    val panel = remember { mutableStateOf<String?>("context") }
    val selection = remember { mutableStateOf<String?>(null) }
    // Bumped by the refresh button.
    val reloadKey = remember { mutableIntStateOf(0) }
    // Only the refresh button spins the header; the initial fetch never does.
    val refreshing = remember { mutableStateOf(false) }

    // Fires on open and on refresh; a load into an empty sheet picks a default panel.
    LaunchedEffect(reloadKey.intValue) {
        try {
            val loaded = load()
            // usage is null at first open and after every refresh tap, because the tap clears it.
            // Each of those loads therefore picks the panel again from the fresh data.
            if (usage.value == null) panel.value = MacUsageNotes.firstPanel(loaded)
            // The usage is only replaced on success (a failed refresh keeps the
            // cached data on screen), and the error only surfaces when none was cached.
            usage.value = loaded
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the effect is not turned into an error message by the
            // catch below. Cancellation happens when reloadKey changes or the sheet leaves
            // composition.
            throw e
        } catch (e: Exception) {
            // The refresh tap also clears usage, so a failed refresh shows this error rather than
            // keeping older numbers.
            if (usage.value == null) failure.value = RemoteSession.describe(e)
        }
        // Reached after a success or a caught failure. On cancellation the rethrow skips it, so
        // the flag is left as it was.
        refreshing.value = false
    }

    // The partially expanded stop is kept, so the sheet can rest half open.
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
                Box(
                    modifier = Modifier
                        .size(width = 40.dp, height = 5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(com.mireto.companion.ui.ios.systemGray5.copy(alpha = 0.85f)),
                )
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(bottom = 12.dp),
        ) {
            // ── Header: title · model pill · refresh · close ──
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Title and model pill hug their text; the centre gap is Modifier.weight.
                Text(
                    text = "USAGE",
                    style = tnum.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold),
                    color = crystal.ink,
                )
                // An empty id, or one starting with "__resolved", hides the pill entirely.
                val model = (usage.value?.modelId ?: "").takeIf { it.isNotEmpty() && !it.startsWith("__resolved") }
                if (model != null) {
                    Box(
                        modifier =
                            Modifier
                                .clip(RoundedCornerShape(50))
                                .background(ios.fillTertiary.copy(alpha = 0.7f))
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                    ) {
                        Text(
                            text = com.mireto.companion.remote.ModelName.strip(model),
                            fontSize = 11.5.sp,
                            fontWeight = FontWeight.Medium,
                            color = crystal.ink3,
                            maxLines = 1,
                        )
                    }
                }
                Spacer(Modifier.weight(1f))
                // Taps during a load are ignored, so each fetch bumps the key only once.
                IconButton(onClick = {
                    if (!refreshing.value) {
                        // Restart at the pre-load shape until fresh data arrives, so stale
                        // numbers don't sit beside the spinner.
                        usage.value = null
                        failure.value = null
                        panel.value = "context"
                        refreshing.value = true
                        // A new key cancels any load still running and starts the effect again.
                        reloadKey.intValue += 1
                    }
                }) {
                    // Only the glyph spins; it stops once the load finishes.
                    EnSymbol("arrow.clockwise", color = ios.systemBlue, size = 18.sp, spin = refreshing.value)
                }
                IconButton(onClick = close) {
                    EnSymbol("xmark", color = crystal.ink3, size = 17.sp)
                }
            }

            // ── Body: at large font scales the content taken as a whole scrolls ──
            val body: @Composable () -> Unit = {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
                    val u = usage.value
                    if (u != null) {
                        val panels = MacUsageNotes.visiblePanels(u)
                        // If the stored panel id is not among the visible panels, the first
                        // visible one is shown. With no visible panels, active is null and nothing
                        // renders below.
                        val active = panels.firstOrNull { it.id == panel.value } ?: panels.firstOrNull()
                        // A single panel needs no tab row or its spacer.
                        if (panels.size > 1) {
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                for (p in panels) {
                                    MacSegment(
                                        label = p.tab,
                                        selected = p.id == active?.id,
                                        onClick = { panel.value = p.id; selection.value = null },
                                    )
                                }
                            }
                            Spacer(Modifier.height(14.dp))
                        }
                        when (active?.id) {
                            "context" -> MacUsageContextBreakdown(u)
                            "tokens" -> MacUsageTokenDetail(u, selection)
                            "hourly" -> MacUsageTimeDetail(u, "hourly", selection)
                            "daily" -> MacUsageTimeDetail(u, "daily", selection)
                            else -> {}
                        }
                    } else {
                        // Before load or after a failure: the error, or the default message.
                        val fallback = failure.value ?: "Usage data is unavailable for this connection."
                        Text(
                            text = fallback,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                            color = crystal.bad,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        )
                    }
                }
            }
            // Above 1.3× font scale the body is capped and made scrollable. For example, at 1.5×
            // with an available height of 800dp the cap is 496dp (800 × 0.62).
            val dynamicType = androidx.compose.ui.platform.LocalDensity.current.fontScale > 1.3f
            if (dynamicType) {
                androidx.compose.foundation.layout.BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                ) {
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = maxHeight * 0.62f)
                                .verticalScroll(rememberScrollState()),
                    ) { body() }
                }
            } else {
                // At normal scales the body takes its natural height, with no scroll.
                Box(modifier = Modifier.padding(top = 14.dp)) { body() }
            }
        }
    }
}
