/*
 * Bundles two flags and three callbacks, the talk one nullable.
 */
package com.mireto.companion.ui

class MacComposerCall(val textOnly: Boolean, val typing: Boolean,
    val back: () -> Unit, val left: () -> Unit, val talk: (() -> Unit)?)
