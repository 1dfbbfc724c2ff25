package com.mireto.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.mireto.companion.remote.MacModelSheetModel
import com.mireto.companion.remote.ModelProvider

/** The first pane: the provider list. Each provider shows its glyph from the Mac, and the provider
 *  the conversation uses is marked current.
 */
class MacProviderItem(
  private val items: List<ModelProvider>,
  private val model: MacModelSheetModel,
  private val current: String,
  private val mac: String,
) {
  @Composable
  fun ContentItem(scope: LazyItemScope, index: Int) {
    val items = items[index]

    val provider = items
    // Both flags compare commandKey: selected against the sheet's choice, current against the
    // conversation's provider, so one chip can be both at once.
    ProviderChip(
      label = provider.title,
      selected = provider.commandKey == model.selected,
      current = provider.commandKey == current,
      onClick = remember(model, provider) { { model.choose(provider.commandKey) } },
      icon = {
        MacProviderGlyph(provider.title, provider.icon, mac, 20.dp)
      },
    )
  }
}
