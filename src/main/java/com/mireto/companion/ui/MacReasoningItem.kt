/*
 * Renders the reasoning row at a given list index and sends its clicks to the sheet model.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mireto.companion.remote.MacModelSheetModel
import com.mireto.companion.remote.ReasoningOption

/** The level pane: one row per reasoning option, with the chosen one checked. */
class MacReasoningItem(
  private val items: List<Pair<ReasoningOption, Boolean>>,
  private val model: MacModelSheetModel,
) {
  @Composable
  fun ContentItem(scope: LazyItemScope, index: Int) {
    val items = items[index]
    // The pair splits into the option and its checked flag, which the row shows as current.
    val (option, checked) = items
    // The click handler is remembered per model and option.
    MacReasoningRow(
      option = option,
      isCurrent = checked,
      onClick = remember(model, option) { { model.chooseReasoning(option) } },
    )
  }
}
