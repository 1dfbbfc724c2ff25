package com.mireto.companion.data

/** The request and stream shapes a provider speaks. */
enum class WireFormat { responses, chatCompletions, anthropic, gemini }
