/*
 * Draws a usage sheet from state that the caller owns. A header row holds the title, an optional
 * model pill, and refresh and close buttons. Below it, a body either shows one panel chosen from
 * the loaded usage or shows a loading or error note. The body only reads usage and failure. The
 * refresh button resets usage and failure to null, points panel back at "context", sets refreshing
 * and increments reloadKey; nothing here loads data itself. Panel tabs write panel and clear
 * selection.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.ChatUsage
import com.mireto.companion.theme.LocalCrystal

// Tabular figures, so numbers line up.
private val tnum = TextStyle(fontFeatureSettings = "tnum")

// The second body of MacUsageSheet, moved out of MacUsageSheet.kt: a "USAGE" header with the
// model pill, refresh and close, then context / tokens / hourly / daily panels. The sheet shows
// macUsageSheetContent instead; this copy stays out of the build (ChatUsage has no modelId and
// no hourly or daily figures, and MacUsageNotes.visiblePanels, MacSegment,
// MacUsageContextBreakdown, MacUsageTokenDetail and MacUsageTimeDetail exist nowhere).
@Composable
private fun MacUsageSheetBody(
    usage: MutableState<ChatUsage?>,
    failure: MutableState<String?>,
    panel: MutableState<String?>,
    selection: MutableState<String?>,
    reloadKey: MutableIntState,
    refreshing: MutableState<Boolean>,
    close: () -> Unit,
) {
    // Theme values: crystal supplies the ink and error colours, while ios supplies the pill fill
    // and the refresh glyph's blue.
    val crystal = LocalCrystal.current
    val ios = com.mireto.companion.ui.ios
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
                // The pill is hidden when there is no id to show. A null usage or modelId becomes
                // "", and takeIf turns that, or any id starting with "__resolved", into null.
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
                // The weighted spacer takes all leftover width, which pushes refresh and close to
                // the trailing edge.
                Spacer(Modifier.weight(1f))
                // The guard ignores taps while refreshing is true, so a second tap during a load
                // neither clears state again nor bumps the key twice.
                IconButton(onClick = {
                    if (!refreshing.value) {
                        // Restart at the pre-load shape until fresh data arrives, so stale
                        // numbers don't sit beside the spinner.
                        usage.value = null
                        failure.value = null
                        // The panel is reset to "context". If that id is not among the visible
                        // panels next time, the lookup below falls back to the first one.
                        panel.value = "context"
                        refreshing.value = true
                        // The only reload signal sent from here is the changed key value, for
                        // example 3 becomes 4.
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
                    // A null usage covers both cases, still loading or failed; failure tells them
                    // apart in the else branch.
                    if (u != null) {
                        val panels = MacUsageNotes.visiblePanels(u)
                        // An unknown or stale id falls back to the first panel. For example, panel
                        // "daily" with visible [context, tokens] shows context. An empty list
                        // leaves active null, so the when below draws nothing.
                        val active = panels.firstOrNull { it.id == panel.value } ?: panels.firstOrNull()
                        // With a single panel there is nothing to switch, so the tab row and its
                        // spacing are skipped. The row scrolls sideways when the tabs are wider
                        // than the sheet.
                        if (panels.size > 1) {
                            Row(
                                modifier = Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                for (p in panels) {
                                    // Choosing a tab clears selection, so a pick made in one panel
                                    // does not carry over to the next.
                                    MacSegment(
                                        label = p.tab,
                                        selected = p.id == active?.id,
                                        onClick = { panel.value = p.id; selection.value = null },
                                    )
                                }
                            }
                            Spacer(Modifier.height(14.dp))
                        }
                        // Hourly and daily share one detail composable and differ only by the
                        // string passed in.
                        when (active?.id) {
                            "context" -> MacUsageContextBreakdown(u)
                            "tokens" -> MacUsageTokenDetail(u, selection)
                            "hourly" -> MacUsageTimeDetail(u, "hourly", selection)
                            "daily" -> MacUsageTimeDetail(u, "daily", selection)
                            else -> {}
                        }
                    } else {
                        // While loading, with no failure yet: a neutral loading note. After a
                        // failure: the error, or the default message.
                        val error = failure.value
                        // A null error shows "Loading…" in muted ink. An empty error string shows
                        // the default message. Any other text is shown as is. Both failure cases
                        // use the bad colour.
                        val fallback = if (error == null) "Loading…" else error.ifEmpty { "Usage data is unavailable for this connection." }
                        Text(
                            text = fallback,
                            fontSize = 12.5.sp,
                            fontWeight = FontWeight.Medium,
                            color = if (error == null) crystal.ink3 else crystal.bad,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        )
                    }
                }
            }
            // The check is strictly greater than 1.3: a scale of 1.3 keeps the plain layout, while
            // 1.5 switches to scrolling.
            val dynamicType = androidx.compose.ui.platform.LocalDensity.current.fontScale > 1.3f
            if (dynamicType) {
                androidx.compose.foundation.layout.BoxWithConstraints(
                    modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
                ) {
                    // The body is capped at 62% of the space offered, so an 800dp maximum gives
                    // 496dp. Anything taller scrolls inside that limit and does not push the sheet
                    // off screen.
                    Column(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .heightIn(max = maxHeight * 0.62f)
                                .verticalScroll(rememberScrollState()),
                    ) { body() }
                }
            } else {
                // At normal font scales the body takes its natural height with no scrolling, under
                // the same 14dp top gap.
                Box(modifier = Modifier.padding(top = 14.dp)) { body() }
            }
        }
}
