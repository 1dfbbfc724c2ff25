/*
 * Natural-order comparator that splits strings into digit and non-digit runs and compares them
 * pair by pair.
 */
package com.mireto.companion.data

object StandardOrder : Comparator<String> {
    private val chunk = Regex("\\d+|\\D+")

    override fun compare(a: String, b: String): Int {
        val ca = chunk.findAll(a).map { it.value }.toList()
        val cb = chunk.findAll(b).map { it.value }.toList()
        for (i in 0 until minOf(ca.size, cb.size)) {
            val x = ca[i]
            val y = cb[i]
            val order = if (x[0].isDigit() && y[0].isDigit()) {
                // Digit runs compare by value: leading zeros are trimmed, then the shorter run
                // sorts first, so "9" < "10" and "007" ties "7".
                val left = x.trimStart('0').ifEmpty { "0" }
                val right = y.trimStart('0').ifEmpty { "0" }
                if (left.length != right.length) left.length.compareTo(right.length) else left.compareTo(right)
            } else x.compareTo(y, ignoreCase = true)
            if (order != 0) return order
        }
        // When every shared run ties, the string with fewer runs sorts first.
        return ca.size.compareTo(cb.size)
    }
}
