/*
 * Builds the row shown for a pending send: while it is in flight it shimmers a status line, and
 * once it has failed it shows a red message with Retry and Dismiss buttons wired to the hub. The
 * private helpers return click lambdas that pass a choice to `hub.choose`. One of them also resets
 * a shared `MutableState` flag through the `open` extension property.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.HubChoice
import com.mireto.companion.remote.HubPendingSend
import com.mireto.companion.remote.HubWhich
import com.mireto.companion.theme.LocalCrystal

// Picks the option's first choice.
private fun HubHandlers.chooseFirst(
    w: HubWhich,
    option: HubWhich.Option
): () -> Unit {
    // The option must have at least one choice, or indexing `[0]` throws when the lambda runs.
    return {
        hub.choose(w, option.choices[0])
    }
}

// Whether the "other" choices list is open.
private var MutableState<Boolean>.open: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

// Closes the "other" list, then picks the choice.
private fun HubHandlers.chooseClearing(
    w: HubWhich,
    c: HubChoice,
    otherOpen: MutableState<Boolean>
): () -> Unit {
    return {
        // Closes the list before choosing, so a single tap collapses it and applies the choice.
        otherOpen.open = false
        hub.choose(w, c)
    }
}

// MARK: - A send that didn't reach the assistant — say so, offer retry

@Composable
fun HubPendingRow(pending: HubPendingSend, handlers: HubHandlers, atEnd: Boolean) {
    val c = LocalCrystal.current
    // An unfailed send shows only a shimmer and returns early. At the end it reads "Thinking…"
    // right-aligned, otherwise "Sending…" indented 20dp.
    if (!pending.failed) {
        if (atEnd) Shimmer(L("Thinking…"), c.secondary, size = 13f, modifier = Modifier.fillMaxWidth(), align = TextAlign.End)
        else Shimmer(L("Sending…"), c.secondary, size = 13f, modifier = Modifier.padding(start = 20.dp))
        return
    }
    // A supplied error message wins. Without one, a send that replaces something reads "Couldn't
    // send that."
    val msg = pending.error ?: if (pending.replaces != null) "Couldn't send that." else "Couldn't send it."
    // Padding and horizontal alignment follow `atEnd`, matching the shimmer's placement.
    FlowRow(
        modifier = Modifier.fillMaxWidth().padding(start = if (atEnd) 0.dp else 20.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, if (atEnd) Alignment.End else Alignment.Start),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        itemVerticalAlignment = Alignment.CenterVertically,
    ) {
        Text(L(msg), color = c.red, fontSize = hs(13f), overflow = TextOverflow.Ellipsis, maxLines = 3)
        // Retry hands over the whole pending send, while Dismiss needs only its key.
        HubButton(L("Retry"), Look.BLUE, spoken = "Retry sending it") { handlers.hub.retry(pending) }
        HubButton(L("Dismiss"), Look.MUTED) { handlers.hub.dismiss(pending.key) }
    }
}
