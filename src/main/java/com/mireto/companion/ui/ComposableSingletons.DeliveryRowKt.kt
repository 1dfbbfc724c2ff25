/*
 * Holds one shared ColumnScope lambda that takes a callback parameter, never calls it, and renders
 * nothing.
 */
@file:Suppress("unused")

package com.mireto.companion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$DeliveryRowKt` {
  internal val `lambda$1162017719`: @Composable ColumnScope.(() -> Unit) -> Unit = {}
}
