/*
 * Builds the body of a chat usage bottom sheet: a title row with a close control, usage tabs that
 * appear only when usage data is present, and a pull-to-refresh box that holds the details. All
 * state comes in from the caller as MutableState holders, and small private helpers read and write
 * them. Picking a tab writes the new tab and clears the detail selection. A pull raises the
 * refreshing flag and increments the refresh counter, and nothing here clears that flag again.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.ChatUsage
import com.mireto.companion.theme.Crystal

// Content of the usage bottom sheet: the title row with its close control, the usage tabs,
// and the refresh box around the usage details.
@Composable
internal fun ColumnScope.macUsageSheetContent(
    crystal: Crystal,
    onClose: () -> Unit,
    usageState: MutableState<ChatUsage?>,
    tabState: MutableState<String>,
    detailState: MutableState<String?>,
    refreshingState: MutableState<Boolean>,
    refreshCountState: MutableIntState,
    contentState: MutableState<String?>,
) {
    // The navigation bar padding keeps the sheet content clear of the system navigation bar inset,
    // while the header, tabs and refresh box stack from the top.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 2.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight makes the title take all the width the close control leaves, which pins
            // the close control to the end; the heading semantics mark the title as a heading for
            // accessibility services.
            Text(
                L("This conversation"),
                modifier = Modifier.weight(1f).semantics { heading() },
                color = crystal.text,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            SheetClose(onClick = onClose)
        }
        // The usage is read once here, so the tab check and the refresh body use the same value in
        // this composition.
        val usage = macUsageSheetUsage(usageState)
        // Tabs only make sense once there is context or token usage to show.
        val hasUsage = usage != null && (usage.context != null || usage.usage != null)

        if (hasUsage) {
            UsageTabs(
                selectedTab(tabState),
                modifier = Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp),
            ) {
                // The detail selection is cleared after the tab changes, so an id picked under the
                // previous tab does not carry over.
                setSelectedTab(tabState, it)
                setDetail(detailState, null)
            }
        }

        // Each pull increments the counter even if refreshing is already true, so a count of 3
        // becomes 4 on every gesture.
        IosRefreshBox(
            refreshing = isRefreshing(refreshingState),
            onRefresh = {
                setRefreshing(refreshingState, true)
                setRefreshCount(refreshCountState, refreshCount(refreshCountState) + 1)
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The refresh box's own scope is passed on as scope, so the body runs with that box as
            // its receiver.
            refreshContent(usage, hasUsage, contentState, tabState, detailState, this)
        }
    }
}

// State reads and writes of the sheet content, one per piece of state it holds.
private fun macUsageSheetUsage(state: MutableState<ChatUsage?>): ChatUsage? = state.value

private fun selectedTab(state: MutableState<String>): String = state.value

private fun setSelectedTab(state: MutableState<String>, tab: String) {
    state.value = tab
}

private fun setDetail(state: MutableState<String?>, id: String?) {
    state.value = id
}

private fun isRefreshing(state: MutableState<Boolean>): Boolean = state.value

private fun setRefreshing(state: MutableState<Boolean>, refreshing: Boolean) {
    state.value = refreshing
}

/**
 * MutableIntState is read through intValue, which keeps the count an unboxed Int.
 */
private fun refreshCount(state: MutableIntState): Int = state.intValue

private fun setRefreshCount(state: MutableIntState, count: Int) {
    state.intValue = count
}

/** The body inside the refresh box; [note] holds the failure shown while no usage is loaded. */
@Composable
private fun refreshContent(
    usage: ChatUsage?,
    hasUsage: Boolean,
    note: MutableState<String?>,
    tab: MutableState<String>,
    detail: MutableState<String?>,
    scope: BoxScope,
) {
    // The with call makes the box scope the receiver for MacUsageSheetRefreshContent.
    with(scope) { MacUsageSheetRefreshContent(usage, hasUsage, note, tab, detail) }
}
