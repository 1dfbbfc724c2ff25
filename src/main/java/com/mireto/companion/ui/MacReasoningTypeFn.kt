/*
 * Maps a list index to the content type of the option-and-checked pair at that position.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.ReasoningOption

class MacReasoningTypeFn(
  private val contentType: (Pair<ReasoningOption, Boolean>) -> Any?,
  private val items: List<Pair<ReasoningOption, Boolean>>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
