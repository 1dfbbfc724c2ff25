/*
 * Holds a clock function that returns wall-clock time in epoch milliseconds.
 */
package com.mireto.companion.data

private val CurrentTimeMillis: () -> Long = {
    System.currentTimeMillis()
}
