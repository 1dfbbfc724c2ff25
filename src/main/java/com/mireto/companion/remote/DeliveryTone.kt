/*
 * Lists accepted tone names: six semantic ones plus five chart tones.
 */
package com.mireto.companion.remote

object DeliveryTone {
    val known: Set<String> = setOf(
        "positive", "negative", "warning", "info", "primary", "neutral",
        "chart-1", "chart-2", "chart-3", "chart-4", "chart-5",
    )
}
