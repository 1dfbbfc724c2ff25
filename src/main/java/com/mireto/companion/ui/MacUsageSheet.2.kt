/*
 * Renders the body of a usage sheet from a nullable ChatUsage and three caller-owned MutableState
 * holders. A single branch picks a spinner while there is neither usage nor a note, and otherwise
 * a when-chain that shows a note, a usage panel or a context panel. The tab and selection states
 * are read here, and only the selection is written back.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.remote.ChatUsage

// The scrollable body of the MacUsageSheet screen shown inside the iOS-style refresh box.
// It picks between a loading spinner, a note, the usage panel and the context panel,
// depending on the chat usage and the selected tab.
@Composable
internal fun BoxScope.MacUsageSheetRefreshContent(
    usage: ChatUsage?,
    hasReplies: Boolean,
    note: MutableState<String?>,
    tab: MutableState<String>,
    selectedContextId: MutableState<String?>,
) {
    // rememberScrollState keeps the scroll position across recompositions of this column.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The spinner shows only when usage and note are both null, so a note with no usage still
        // replaces the loading state.
        if (usage != null || note.value != null) {
            // Branch order matters: null usage is checked before hasReplies, so the note wins even
            // when hasReplies is false.
            when {
                // In this branch note.value is non-null, so the empty-string fallback only
                // satisfies the type.
                usage == null -> UsageNote(L(note.value ?: ""), 15.sp)
                !hasReplies -> UsageNote(
                    L("Nothing to show yet. What a chat uses is recorded with each reply, so send a message to see it here."),
                    15.sp,
                )
                // Any tab value other than "usage" falls through to the context branch.
                tab.value == "usage" -> {
                    val usageData = usage.usage
                    if (usageData != null) UsagePanel(usageData)
                    else UsageNote(L("No token usage for this conversation yet. It is recorded with each reply."), 15.sp)
                }
                else -> {
                    val ctx = usage.context
                    // With "a" selected, tapping "a" sets null and tapping "b" sets "b".
                    if (ctx != null) ContextPanel(
                        ctx,
                        selectedContextId.value,
                    ) { id ->
                        // Tapping the selected entry again clears the selection.
                        selectedContextId.value =
                            if (selectedContextId.value == id) null else id
                    }
                    else UsageNote(L("No context breakdown for this conversation yet. It is recorded with each new reply, so send a message to see what fills the context window."), 15.sp)
                }
            }
        } else {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 28.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The semantics label gives screen readers text for an otherwise textless spinner.
                IosSpinner(
                    Modifier.semantics { contentDescription = "Loading" },
                )
            }
        }
    }
}
