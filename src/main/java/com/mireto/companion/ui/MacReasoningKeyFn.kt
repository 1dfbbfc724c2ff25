/*
 * Turns a key for each option-and-checked pair into a key looked up by list index.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.ReasoningOption

class MacReasoningKeyFn(
  private val key: (Pair<ReasoningOption, Boolean>) -> String,
  private val items: List<Pair<ReasoningOption, Boolean>>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
