/*
 * RemoteRowView draws one entry of the remote landing list, picking its composable by the entry's
 * kind. Loading, Label, Banner and Note rows are drawn straight from the row's own fields. Chat
 * rows may borrow a project title from the model, and Project rows wrap a remembered open action.
 * The ShowAll row hosts the caller's `toggle` slot at its trailing edge, so the caller owns the
 * capped-versus-full state while this view only places the control.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.AppModel
import com.mireto.companion.theme.Crystal

/**
 * One row of the remote landing list, drawn by its kind. Chat rows are inset by [indent]; a
 * [filtered] chat (a project's chat listed on the top-level page) names its project when it has
 * no subtitle of its own. The Show all row ends with [toggle], the control that flips the list
 * between the capped and the full project list.
 */
@Composable
internal fun RemoteRowView(
    row: RemoteItem,
    model: AppModel,
    c: Crystal,
    indent: Dp,
    filtered: Boolean,
    toggle: @Composable () -> Unit,
) {
    // Each branch draws exactly one row kind, and nothing is drawn outside these branches.
    when (row) {
        // The loading row is a spinner centred across the width, 40 dp below the top.
        RemoteItem.Loading -> Box(
            Modifier.fillMaxWidth().padding(top = 40.dp),
            contentAlignment = Alignment.Center,
        ) { IosSpinner() }

        is RemoteItem.Label ->
            Text(
                L(row.text), color = c.secondary, fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold, letterSpacing = smallTextTracking, lineHeight = 15.67.sp,
                modifier = Modifier.padding(start = 12.dp, top = if (row.first) 14.dp else 18.dp, end = 10.dp, bottom = 4.dp)
                    .semantics { heading() },
            )

        is RemoteItem.Chat -> {
            // The project lookup runs only for filtered chats without a subtitle; in every other
            // case `project` is null and the row's own subtitle is used.
            val project = if (filtered && row.subtitle == null) {
                // This finds the first project whose "id" matches the chat's projectId and takes
                // its "title"; with no match, `project` stays null.
                model.projectsByActivity.firstOrNull { it.optString("id") == row.chat.projectId }?.optString("title")
            } else null
            // `indent` is applied as start padding around the chat row only, so other row kinds
            // keep their own insets.
            Box(Modifier.padding(start = indent)) {
                // The chat's own subtitle wins over the borrowed project title, and the current
                // remote project id and the row's focus are passed through unchanged.
                MacChatRow(model, row.chat, row.subtitle ?: project, row.snippet, model.remoteProjectId, row.focus)
            }
        }

        is RemoteItem.Project -> {
            // The action is remembered with `model` and `row` as keys, so a new OpenProjectAction
            // is built only when one of them changes and `onClick` stays the same object across
            // recompositions.
            val open = remember(model, row) { OpenProjectAction(model, row) }
            // The clip rounds the press highlight to 12 dp corners.
            PressRow(onClick = open, modifier = Modifier.clip(RoundedCornerShape(12.dp)), 44.dp, contentPadding = PaddingValues(horizontal = 12.dp)) {
                ProjectRowContent(c, row)
            }
        }

        is RemoteItem.ShowAll ->
            Row(Modifier.fillMaxWidth().heightIn(min = 44.dp).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                ShowAllRowContent(row, c)
                // The weighted Spacer takes all the free width, pushing `toggle` to the trailing
                // edge however long the row's text is.
                Spacer(Modifier.weight(1f))
                toggle()
            }

        is RemoteItem.Banner -> BannerCard(row.banner, model.macName)

        is RemoteItem.Note ->
            SettingsNote(
                row.arg?.let { L(row.text).fill(it) } ?: L(row.text),
                modifier = Modifier.padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 12.dp),
            )
    }
}
