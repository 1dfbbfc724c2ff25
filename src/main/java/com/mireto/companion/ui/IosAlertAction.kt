/*
 * Holds the label, style and flags of one alert button along with its click callback.
 */
package com.mireto.companion.ui

class IosAlertAction(
    val title: String,
    val style: Style = Style.Default,
    val preferred: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit,
) {
    enum class Style { Default, Cancel, Destructive }
}
