/*
 * Formats a dollar amount with US digit grouping, leaving out cents when the value is nearly
 * whole.
 */
package com.mireto.companion.data

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

object InviteMoney {
    fun format(usd: Double): String {
        // A value within half a cent counts as whole: 12.004 prints $12, while 12.01 prints
        // $12.01.
        val whole = abs(usd - round(usd)) < 0.005
        val pattern = if (whole) "#,##0" else "#,##0.00"
        val number = if (whole) BigDecimal(round(usd)) else BigDecimal(usd).setScale(2, RoundingMode.HALF_EVEN)
        return "$" + DecimalFormat(pattern, DecimalFormatSymbols(Locale.US)).format(number)
    }
}
