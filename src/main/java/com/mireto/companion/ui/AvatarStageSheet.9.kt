/*
 * A single-line field and a send button let the user describe a look; sending trims the text,
 * passes it to PuppyFeed.newLook, clears it, drops focus and sets state.large to false. Focusing
 * the field sets state.large to true, so focus opens the sheet and sending closes it. The caller
 * owns the text: words comes in and every edit goes back out through change. The keyboard Send
 * action and the button both call the same send lambda.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal
import com.mireto.companion.voice.live.PuppyFeed

/** Text field for describing a new look, with a send button that submits it to [PuppyFeed]. */
@Composable
internal fun DescribeLook(words: String, change: (String) -> Unit, busy: Boolean, state: AvatarSheetState) {
    val crystal = LocalCrystal.current
    val ios = ios
    val focusManager = LocalFocusManager.current
    val tick = rememberSheetHaptic()
    // False while busy or when the text is empty or only whitespace. It sets the button's enabled
    // flag and its opacity, and send checks it again.
    val canSend = !busy && words.isNotBlank()
    // The lambda is keyed on every value it captures and is rebuilt when any of them changes.
    // Without those keys it would keep an old words value and send stale text.
    val send = remember(words, canSend, tick, change, focusManager, state) {
        {
            val trimmed = words.trim()
            // The keyboard Send action has no enabled flag, so this check is its only guard. For
            // example, "   " trims to "" and nothing is sent.
            if (trimmed.isNotEmpty() && canSend) {
                tick()
                PuppyFeed.newLook(trimmed)
                // The field only empties if the caller stores this "" and passes it back as words.
                change("")
                // Focus is cleared before large is set to false. Losing focus does not set large,
                // so the false stays in place.
                focusManager.clearFocus()
                state.large = false
            }
        }
    }
    val hint = L("Describe a look\u2026")
    Row(
        Modifier.fillMaxWidth().height(44.dp)
            .clip(RoundedCornerShape(13.dp)).background(ios.controlFill)
            .border(1.dp, crystal.stroke, RoundedCornerShape(13.dp))
            .padding(start = 14.dp, top = 5.dp, end = 5.dp, bottom = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicTextField(
            value = words,
            onValueChange = change,
            modifier = Modifier.weight(1f)
                // Expand the sheet when the field gains focus.
                .onFocusChanged { if (it.isFocused) state.large = true }
                .semantics { contentDescription = "Describe a look" }
                .testTag("describeLook"),
            textStyle = TextStyle(color = crystal.text, fontSize = 16.sp),
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.Sentences,
                imeAction = ImeAction.Send,
            ),
            keyboardActions = KeyboardActions(onSend = { send() }),
            singleLine = true,
            cursorBrush = SolidColor(crystal.blue),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The hint shows only for truly empty text. Whitespace hides it, but that text
                    // still cannot be sent.
                    if (words.isEmpty()) {
                        Text(hint, color = ios.placeholder, fontSize = 16.sp, maxLines = 1)
                    }
                    inner()
                }
            },
        )
        // A disabled button is drawn at 0.45 opacity and ignores clicks because enabled follows
        // canSend.
        Box(
            Modifier.size(34.dp).alpha(if (canSend) 1f else 0.45f)
                .clip(RoundedCornerShape(10.dp)).background(crystal.blue)
                .clickable(enabled = canSend, role = Role.Button, onClick = { send() })
                .semantics { contentDescription = "Try this look" }
                .testTag("tryLook"),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because the enclosing Box's semantics already
            // label the button.
            Icon(Icons.Filled.ArrowUpward, null, Modifier.size(16.dp), tint = Color.White)
        }
    }
}
