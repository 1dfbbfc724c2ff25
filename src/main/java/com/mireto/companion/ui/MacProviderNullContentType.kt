/*
 * Returns null for any argument, ignoring the value passed in.
 */
package com.mireto.companion.ui

object MacProviderNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
