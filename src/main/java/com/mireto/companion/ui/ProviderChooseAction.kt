/*
 * Click action that passes one captured source's key to the choose callback when invoked.
 */
package com.mireto.companion.ui

import com.mireto.companion.data.ModelSheetRows

private class ProviderChooseAction(
    private val choose: (String) -> Unit,
    private val source: ModelSheetRows.Source,
) : () -> Unit {
    override fun invoke() {
        choose(source.key)
    }
}
