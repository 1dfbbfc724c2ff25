/*
 * Holds two shared composable lambdas: a back-arrow icon for BoxScope slots and an empty RowScope
 * content block.
 */
@file:Suppress("unused")

package com.mireto.companion.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mireto.companion.theme.LocalCrystal

object `ComposableSingletons$IosPartsKt` {
  /**
   * The auto-mirrored arrow flips to point right in right-to-left layouts. Its tint is read from
   * LocalCrystal.current.text when the lambda composes.
   */
  internal val backArrow: @Composable BoxScope.() -> Unit = {
    Icon(
      Icons.AutoMirrored.Outlined.KeyboardArrowLeft,
      null,
      Modifier.size(30.dp),
      LocalCrystal.current.text
    )
  }

  internal val emptyRow: @Composable RowScope.() -> Unit = {}
}
