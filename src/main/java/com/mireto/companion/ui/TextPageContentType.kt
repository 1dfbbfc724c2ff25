/*
 * Gives every text item a null content type after reading items[i].
 */
package com.mireto.companion.ui

class TextPageContentType(
    private val items: List<Any?>,
) {
    operator fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
