/*
 * Groups a two-value enum, Chosen, with values Worn and Held, inside one object.
 */
package com.mireto.companion.ui

object AvatarSheetCell {
    enum class Chosen { Worn, Held }
}
