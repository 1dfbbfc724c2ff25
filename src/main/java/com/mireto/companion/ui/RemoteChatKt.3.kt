/*
 * Builds the body of a sheet that lists agent steps. A header row holds the caller's icon, the
 * title and a close control that calls onClose. Below it, a scrollable column renders whatever
 * list state currently holds. A null value shows a loading line, an empty list shows a "no steps"
 * line, and otherwise each message is drawn in order. User messages appear as plain secondary
 * text, while every other message is expanded part by part through RemotePart.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.Mention
import com.mireto.companion.remote.RemoteMessage
import com.mireto.companion.theme.Crystal

/**
 * Body of the agent steps sheet: a title row with an icon slot and a close control,
 * followed by the scrollable list of steps.
 */
@Composable
internal fun ColumnScope.agentStepsSheetContent(
    crystal: Crystal,
    title: String,
    state: MutableState<List<RemoteMessage>?>,
    selectable: Boolean,
    onClose: () -> Unit,
    icon: @Composable () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 2.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the icon and title all width left over after SheetClose, so a long
        // title wraps or ellipsizes instead of pushing the close control off the row.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(top = 10.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            icon()

            // The title is capped at two lines with an ellipsis, and it is marked as a heading so
            // accessibility services can announce it as one.
            Text(
                text = title,
                color = crystal.text,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 20.33.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .semantics { heading() }
            )
        }

        SheetClose(
            onClick = onClose,
        )
    }
    // heightIn caps the visible list at 560dp, and anything taller scrolls inside it;
    // rememberScrollState keeps the scroll position across recompositions.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .heightIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Reading state.value during composition subscribes this column to the state, so replacing
        // null with a list swaps the loading text for the steps.
        val messages = state.value
        when {
            // Null and empty are kept apart: null means no result yet, while an empty list is a
            // finished result with nothing in it.
            messages == null -> {
                Text(
                    text = L("Loading…"),
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = crystal.secondary,
                    fontSize = 13.sp,
                )
            }

            messages.isEmpty() -> {
                Text(
                    text = L("No steps to show."),
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = crystal.secondary,
                    fontSize = 13.sp,
                )
            }

            else -> {
                for (m in messages) {
                    if (m.isUser) {
                        // For user messages only the readable text is shown; their parts are not
                        // rendered.
                        Text(
                            text = Mention.readable(m.plainText),
                            modifier = Modifier.padding(top = 12.dp),
                            color = crystal.secondary,
                            fontSize = 13.sp,
                        )
                    } else {
                        // key(m.id, idx) ties each part's composition to its message and position;
                        // a message with id a and three parts gets the keys (a,0), (a,1) and
                        // (a,2).
                        m.parts.forEachIndexed { idx, part ->
                            key(m.id, idx) {
                                RemotePart(
                                    value = part,
                                    turnLive = false,
                                    sheet = true,
                                )
                            }
                        }
                    }
                }
            }
        }
        // The spacer sits inside the scrolled column, so the 24dp gap scrolls with the content and
        // follows the last item in every state.
        Spacer(Modifier.height(24.dp))
    }
}
