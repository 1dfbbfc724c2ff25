package com.mireto.companion.ui

/** Verify an Int is within [1, Int.MAX_VALUE). */
fun isInRange(n: Int): Boolean = n in 1 until Int.MAX_VALUE
