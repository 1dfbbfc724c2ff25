package com.mireto.companion.ui

/**
 * Holds the "greeted" flag for the home companion greeting.
 */
internal object HomePet {
    /**
     * Object state lives for the whole process and is not observable by Compose.
     */
    var greeted = false
}
