/*
 * Declares a two-value choice, PAGE or SHEET, visible only inside this file.
 */
package com.mireto.companion.ui

private enum class Opens { PAGE, SHEET }
