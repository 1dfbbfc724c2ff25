/*
 * Renders one part of a remote chat message by switching on the string that partType returns for
 * the raw value. Text parts and any unrecognised type with non-empty text go to Markdown, but only
 * the "text" branch forwards live. Thinking parts show a tappable label over hidden content,
 * loading indicators show a spinner with a label, and flow steps go to StepRow.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.partType
import com.mireto.companion.theme.LocalCrystal
import org.json.JSONObject

@Composable
internal fun RemotePart(value: Any?, live: Boolean = false, turnLive: Boolean = true, sheet: Boolean = false) {
    val crystal = LocalCrystal.current
    // Any value that is not a JSONObject, null included, returns before the switch, so nothing is
    // emitted.
    val obj = value as? JSONObject ?: return
    when (partType(value)) {
        "text" -> obj.optString("text").takeIf { it.isNotEmpty() }?.let { Markdown(it, live = live) }
        "thinking" -> {
            // Remembered at this call site, so the content starts collapsed when the part first
            // enters composition and stays toggled across recompositions.
            var expanded by remember { mutableStateOf(false) }
            // Tapping the label toggles the thinking content
            Text(
                L(if (expanded) "Hide thinking" else "Thinking"),
                color = crystal.secondary,
                fontSize = 13.sp,
                modifier = Modifier
                    .clickable { expanded = !expanded }
                    .padding(bottom = 8.dp)
            )
            if (expanded) {
                // optString yields an empty string for a missing thinkingContent key, so expanding
                // then shows an empty Text instead of throwing.
                Text(
                    obj.optString("thinkingContent"),
                    color = crystal.secondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(bottom = 12.dp)
                )
            }
        }
        "loading_indicator" ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(vertical = 8.dp)
            ) {
                CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                Text(
                    L("Thinking…"),
                    color = crystal.secondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(start = 8.dp)
                )
            }
        "flow_step" ->
            Box(Modifier.padding(vertical = if (sheet) 4.dp else 0.dp)) {
                // turnLive reaches StepRow unchanged; sheet only adds 4dp of vertical padding
                // around it.
                StepRow(obj, turnLive)
            }
        else ->
            obj.optString("text").takeIf { it.isNotEmpty() }?.let { Markdown(it) }
    }
}
