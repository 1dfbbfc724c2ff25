/*
 * Builds a notice when a model is picked for one command only, naming the default model's title
 * when known.
 */
package com.mireto.companion.remote

data class ModelPick(val detachedFromDefault: Boolean, val defaultTitle: String? = null) {

    fun notice(model: String): String? {
        if (!detachedFromDefault) return null
        val fallback = defaultTitle?.let { "the default model ($it)" } ?: "the default model"
        return "$model is set for this command only. Other commands still use $fallback."
    }
}
