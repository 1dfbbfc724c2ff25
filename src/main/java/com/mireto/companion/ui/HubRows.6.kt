/*
 * Renders a prompt asking which chat the user meant, with one button per option and a closing "New
 * task" button. An option with one choice submits it on tap, while any other option opens a
 * dropdown menu of its choices. Every path ends in handlers.hub.choose with this HubWhich and the
 * picked HubChoice, and a single which.disabled flag disables all buttons at once.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.HubChoice
import com.mireto.companion.remote.HubForce
import com.mireto.companion.remote.HubWhich
import com.mireto.companion.theme.LocalCrystal

// Lays out the hub's choice row: a heading, then one button or menu per
// option, and a final "New task" button.
@Composable
fun HubWhichRow(which: HubWhich, handlers: HubHandlers) {
  val c = LocalCrystal.current
  Column(modifier = Modifier.fillMaxWidth()) {
    Row(
      modifier = Modifier.heightIn(min = 18.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The fixed 20dp box holds the icon so the heading text starts at the same 20dp offset as
      // the FlowRow's start padding below.
      Box(Modifier.width(20.dp)) {
        Icon(
          Icons.AutoMirrored.Outlined.HelpOutline,
          null,
          Modifier.size(14.dp),
          tint = c.secondary,
        )
      }
      Text(L("Which chat did you mean?"), color = c.secondary, fontSize = hs(13f))
    }
    FlowRow(
      modifier = Modifier.padding(start = 20.dp, top = 8.dp),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
      for (option in which.options) {
        // Exactly one choice skips the menu; options with zero or several choices both take the
        // menu path.
        if (option.choices.size == 1) {
          HubButton(
            option.title,
            Look.QUIET,
            enabled = !which.disabled,
          ) { handlers.hub.choose(which, option.choices[0]) }
        } else {
          Box {
            // The remembered flag lives inside this Box in the loop, so each multi-choice option
            // keeps its own open state.
            val open = remember { mutableStateOf(false) }
            HubButton(
              option.title,
              Look.QUIET,
              enabled = !which.disabled,
              symbol = Icons.Outlined.KeyboardArrowDown,
            ) { open.value = true }
            IosMenu(open.value, { open.value = false }) {
              for (choice in option.choices) {
                IosMenuItem(L(choice.label), {
                  // The menu is closed before the choice is dispatched, so it is dismissed
                  // whatever choose does next.
                  open.value = false
                  handlers.hub.choose(which, choice)
                })
              }
            }
          }
        }
      }
      HubButton(L("New task"), Look.QUIET, enabled = !which.disabled) {
        // This choice is built here rather than taken from which.options, so the button appears
        // even when options is empty.
        handlers.hub.choose(which, HubChoice("task", "New task", HubForce("task")))
      }
    }
  }
}
