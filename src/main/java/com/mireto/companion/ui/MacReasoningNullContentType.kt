/*
 * Returns null for any argument, ignoring the value passed in.
 */
package com.mireto.companion.ui

object MacReasoningNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
