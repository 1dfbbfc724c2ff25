/*
 * Semantics block that gives a node the fixed accessibility description "Your message".
 */
package com.mireto.companion.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

private object ContentDescriptionSetter : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = "Your message" }
}
