/*
 * Connects the pet feed's global callback slots to this screen's toast and a text prompt dialog
 * while the host is composed. When the feed calls showNotice, a toast appears. When it calls
 * askText, the request is stored in state and shown as an alert. Submitting the alert answers the
 * request with trimmed input. Cancelling or dismissing only closes it.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import com.mireto.companion.voice.live.PuppyFeed

/** A host for the pet feed's transient controls: toast notices and
 *  text prompts, both scoped to this screen. */
@Composable
fun AvatarStudioHost(modifier: Modifier = Modifier) {
    val toast = remember { IosToastState() }
    // Holds one pending request at a time; a newer askText replaces it without calling the older
    // one's done.
    var ask by remember { mutableStateOf<PuppyFeed.AskText?>(null) }
    // The Unit key installs the slots once per entry into composition, and onDispose clears them
    // so the feed stops reaching this screen after it leaves.
    DisposableEffect(Unit) {
        PuppyFeed.showNotice = { toast.show(it, false) }
        PuppyFeed.askText = { ask = it }
        onDispose {
            PuppyFeed.showNotice = null
            PuppyFeed.askText = null
        }
    }
    IosToast(toast, modifier = modifier.padding(top = 8.dp))
    ask?.let { request ->
        // A new request starts with fresh input state.
        key(request) {
            AskTextAlert(request, onClose = { ask = null })
        }
    }
}

/** Collects one line of input, then answers [PuppyFeed.AskText]. */
@Composable
private fun AskTextAlert(ask: PuppyFeed.AskText, onClose: () -> Unit) {
    var text by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // The lambda reads text when it is called, so it submits the latest typed value, not the value
    // at remember time.
    val submit = remember(ask, onClose) {
        {
            onClose()
            ask.done(text.trim())
        }
    }
    // Cancel and dismiss call onClose only, so done is never called for that request.
    IosAlert(
        title = ask.title,
        message = ask.message,
        actions = listOf(
            IosAlertAction(L("Cancel"), IosAlertAction.Style.Cancel, onClick = onClose),
            IosAlertAction(ask.action, onClick = submit),
        ),
        onDismissRequest = onClose,
        content = {
            IosAlertField(
                value = text,
                onValueChange = { value: String -> text = value },
                modifier = Modifier.focusRequester(focus).testTag("avatarAskField"),
                placeholder = ask.placeholder,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                    capitalization = KeyboardCapitalization.Sentences,
                ),
                keyboardActions = KeyboardActions(onDone = { submit() }),
            )
        },
    )
    // runCatching keeps a failed focus request from crashing the dialog.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}
