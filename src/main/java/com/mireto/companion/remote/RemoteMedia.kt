package com.mireto.companion.remote

import kotlin.math.abs

/** The string form of a stringish preference/metadata value, or null. */
fun Any?.valueString(): String? = when (this) {
    is String -> this
    is Boolean -> this.toString()
    is Int, is Long, is Short, is Byte -> this.toString()
    is Number -> {
        val d = this.toDouble()
        // Whole values print without a fraction (3.0 gives "3"); the 9.2e18 bound keeps toLong()
        // from clamping near Long's limits.
        if (d == Math.floor(d) && d.isFinite() && abs(d) < 9.2e18) d.toLong().toString()
        else d.toString()
    }
    else -> null
}

/** The string form of a stringish value, or null when empty. */
fun Any?.valueText(): String? = valueString()?.takeIf { it.isNotEmpty() }
