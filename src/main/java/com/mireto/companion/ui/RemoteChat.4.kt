/*
 * Emits the remote chat transcript into a lazy list in a fixed order: the hub origin line, a
 * load-older button, one row per message, a working indicator, steering asks, a steering thinking
 * indicator and finally pending hub sends. The precomputed MacRowBuilder.Rows decides which
 * indicators appear and the top gap of each. Messages are matched to their turns by position in
 * mapping. Find and search highlighting reaches each message row through LocalFindMark, and the
 * shared MutableState holders pass unchanged into every row.
 */
package com.mireto.companion.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mireto.companion.AppModel
import com.mireto.companion.data.ToolSource
import com.mireto.companion.remote.HubOrigin
import com.mireto.companion.remote.MacHubSnapshot
import com.mireto.companion.remote.MacRowBuilder
import com.mireto.companion.remote.RemoteMessage
import com.mireto.companion.remote.RemoteSession
import com.mireto.companion.remote.RemoteTurn
import com.mireto.companion.theme.Crystal
import org.json.JSONObject

// Rows of the remote chat transcript: hub origin, older-message control,
// messages, work and steering indicators, and pending hub sends.
internal fun LazyListScope.transcriptItems(
    origin: HubOrigin?,
    session: RemoteSession,
    messages: List<RemoteMessage>,
    rows: MacRowBuilder.Rows,
    steeringMessages: List<RemoteMessage>,
    snapshot: MacHubSnapshot?,
    handlers: HubHandlers,
    mapping: List<RemoteTurn?>,
    finding: Boolean,
    found: List<String>,
    findWords: String,
    searchTurn: String?,
    searchWords: String,
    inCall: Boolean,
    crystal: Crystal,
    openRuns: MutableState<Set<String>>,
    macName: String,
    fork: (RemoteTurn) -> Unit,
    media: MediaUi,
    dark: Boolean,
    context: Context,
    model: AppModel?,
    thinkingShown: MutableState<JSONObject?>,
    selecting: MutableState<String?>,
    sourcesShown: MutableState<List<ToolSource>?>,
    subagentShown: MutableState<JSONObject?>,
) {
    if (origin != null) {
        item(key = "hub-origin") {
            HubOriginLine(origin, handlers)
        }
    }
    if (session.hasOlder) {
        item {
            // Remembering the click lambda per session keeps the same instance across
            // recompositions until the session object changes.
            TextButton(
                onClick = remember(session) { { session.loadOlder() } },
                modifier = Modifier.padding(top = rows.olderGap.dp).fillMaxWidth(),
                enabled = !session.loadingOlder,
            ) {
                Text(L(if (session.loadingOlder) "Loading\u2026" else "Load older messages"))
            }
        }
    }
    // Appending the index keeps keys unique even if two messages share an id.
    itemsIndexed(
        items = messages,
        key = { index, message -> "${message.id}:$index" },
    ) { index, message ->
        val owner = mapping.getOrNull(index)
        // Find marks every turn it matched; a search result marks its own turn with the searched
        // words.
        val words = when {
            // Find wins over search. A turn that is both in found and equal to searchTurn gets
            // findWords while finding is on. A message with no mapped turn, because mapping is
            // shorter, gets no words.
            finding && owner != null && owner.id in found -> findWords
            owner != null && owner.id == searchTurn -> searchWords
            else -> ""
        }
        // The mark is rebuilt only when the chosen words change, not on every recomposition.
        val mark = remember(words) { FindMark(FindMark.words(words)) }
        // When the parsed word list is empty, null is provided, so the row sees no find mark.
        CompositionLocalProvider(LocalFindMark provides mark.takeIf { it.words.isNotEmpty() }) {
            TranscriptRowContent(
                rows, index, inCall, crystal, openRuns, owner, session, macName, fork, handlers, media,
                message, mark, dark, context, model, thinkingShown, selecting, sourcesShown, subagentShown,
            )()
        }
    }
    // A non-null working value both shows the row and gives its top gap.
    rows.working?.let { gap ->
        item(key = "working") {
            Box(Modifier.padding(top = gap.dp)) {
                WorkingRow(L("Thinking\u2026"))
            }
        }
    }
    // zip pairs steering messages with rows.steering by position and stops at the shorter list.
    // Pairs with empty steering produce no row.
    for ((message, steering) in steeringMessages.zip(rows.steering)) {
        if (steering.isNotEmpty()) {
            item(key = "steer-${message.id}") {
                SteeringAsk(message, steering)
            }
        }
    }
    rows.steerThinking?.let { gap ->
        item(key = "steer-thinking") {
            Box(Modifier.padding(top = gap.dp)) {
                WorkingRow(L("Thinking"))
            }
        }
    }
    // Each pending send is keyed by its own key, and its gap is looked up by position in
    // rows.pending.
    snapshot?.pendingLines?.forEachIndexed { index, send ->
        item(key = "hub-pending-${send.key}") {
            // Gap falls back to zero when the row builder has fewer pending gaps than lines.
            Box(Modifier.padding(top = rows.pending.getOrElse(index) { 0f }.dp)) {
                HubPendingRow(send, handlers, true)
            }
        }
    }
}
