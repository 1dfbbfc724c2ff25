/*
 * Signals that a Mac response went over the size limit, as an IOException.
 */
package com.mireto.companion.protocol

import java.io.IOException

class MacResponseTooLarge : IOException("The Mac response is too large.")
