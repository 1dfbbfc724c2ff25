/*
 * Maps a list index to the content type of the provider there.
 */
package com.mireto.companion.ui

import com.mireto.companion.remote.ModelProvider

class MacProviderTypeFn(
  private val contentType: (ModelProvider) -> Any?,
  private val items: List<ModelProvider>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
