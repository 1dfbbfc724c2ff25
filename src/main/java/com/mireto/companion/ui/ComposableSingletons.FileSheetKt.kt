/*
 * Holds two shared content lambdas: one renders SheetHandle, the other an IosSpinner.
 */
@file:Suppress("unused")

package com.mireto.companion.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

object `ComposableSingletons$FileSheetKt` {
  internal val `lambda$2139386171`: @Composable () -> Unit = {
    SheetHandle()
  }

  /**
   * The semantics modifier gives the spinner the description "Loading" for accessibility services.
   */
  internal val `lambda$_1166694486`: @Composable () -> Unit = {
    IosSpinner(modifier = Modifier.semantics { contentDescription = "Loading" })
  }
}
