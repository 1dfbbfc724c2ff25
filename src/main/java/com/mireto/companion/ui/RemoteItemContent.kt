/*
 * Draws one row of a lazy list by switching on the kind of `RemoteItem` at `index` and handing
 * each kind to its own row composable. The caller owns the `allProjects` flag. The show-all row
 * only ever sets it to true, and the caller can read it to widen the list. Project and show-all
 * rows are pressable rows clipped to a 12dp rounded shape. Label rows are marked as accessibility
 * headings, and a note fills its text's placeholder with `arg` when one is present.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mireto.companion.AppModel
import com.mireto.companion.theme.Crystal

// One row of the remote landing list, picked by the kind of item at `index`.
@Composable
internal fun LazyItemScope.RemoteItemContent(
    items: List<RemoteItem>,
    index: Int,
    app: AppModel,
    p: Crystal,
    projectId: String?,
    allProjects: MutableState<Boolean>,
) {
    // `items[index]` throws if `index` is outside the list, so the caller must pass an index taken
    // from `items` itself.
    when (val item = items[index]) {
        RemoteItem.Loading -> Box(
            Modifier.fillMaxWidth().padding(top = 40.dp),
            contentAlignment = Alignment.Center,
        ) { IosSpinner() }

        is RemoteItem.Label ->
            Text(
                L(item.text), color = p.secondary, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = smallTextTracking, lineHeight = 15.67.sp,
                modifier = Modifier.padding(start = 12.dp, top = if (item.first) 14.dp else 18.dp, end = 10.dp, bottom = 4.dp)
                    .semantics { heading() },
            )

        is RemoteItem.Chat ->
            MacChatRow(app, item.chat, item.subtitle, item.snippet, projectId, item.focus)

        // A pinned project shortcut.
        is RemoteItem.Project -> {
            // The open action is remembered with `app` and `item` as keys, so it is rebuilt only
            // when either changes. A project item that compares unequal to the previous one gets a
            // fresh action.
            val open = remember(app, item) { OpenProjectAction(app, item) }
            // Project rows are 44dp tall, and clipping to the rounded shape keeps the row's
            // drawing inside its 12dp corners.
            PressRow(onClick = open, modifier = Modifier.clip(RoundedCornerShape(12.dp)), 44.dp, contentPadding = PaddingValues(horizontal = 12.dp)) {
                ProjectRowContent(p, item)
            }
        }

        is RemoteItem.ShowAll -> {
            // The lambda is remembered without keys, so the same instance is reused across
            // recompositions. It only sets the flag to true and never back to false.
            val showAll = remember { { allProjects.value = true } }
            // The show-all row uses the same shape and padding as a project row, but is shorter at
            // 36dp.
            PressRow(onClick = showAll, modifier = Modifier.clip(RoundedCornerShape(12.dp)), 36.dp, contentPadding = PaddingValues(horizontal = 12.dp)) {
                ShowAllRowContent(item, p)
            }
        }

        is RemoteItem.Banner -> BannerCard(item.banner, app.macName)

        is RemoteItem.Note ->
            SettingsNote(
                item.arg?.let { L(item.text).fill(it) } ?: L(item.text),
                modifier = Modifier.padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 12.dp),
            )
    }
}
