/*
 * Holds a provider's command key, title, default flag and optional icon.
 */
package com.mireto.companion.remote

data class ModelProvider(
    val commandKey: String,
    val title: String,
    val isDefault: Boolean = false,
    val icon: String? = null,
)
