/*
 * Shared callback that does nothing, for places that need a no-argument action.
 */
package com.mireto.companion.ui

private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
