/*
 * Key function that ignores its item and always returns null.
 */
package com.mireto.companion.ui

private val NoKey: (Any?) -> Any? = { null }
