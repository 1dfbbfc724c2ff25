package com.mireto.companion.data

/**
 * The model picker's selection: a source ("cloud" by default) and the model id within it.
 */
data class ModelChoice(val source: String = "cloud", val model: String = "openai/gpt-6-luna")
