/*
 * Groups the chosen provider and model, all providers, and optional reasoning.
 */
package com.mireto.companion.remote

data class CurrentModel(
    val provider: ModelProvider?,
    val model: ModelOption?,
    val providers: List<ModelProvider>,
    val reasoning: Reasoning? = null,
)
