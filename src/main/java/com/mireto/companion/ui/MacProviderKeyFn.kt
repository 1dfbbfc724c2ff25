/*
 * Turns a per-provider key into a key looked up by list index.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.ModelProvider

class MacProviderKeyFn(
  private val key: (ModelProvider) -> String,
  private val items: List<ModelProvider>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
