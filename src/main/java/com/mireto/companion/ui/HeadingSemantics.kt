/*
 * Semantics block that marks the receiving node as an accessibility heading.
 */
package com.mireto.companion.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading

private val HeadingSemantics: SemanticsPropertyReceiver.() -> Unit = { heading() }
