package com.mireto.companion.data

import org.json.JSONObject

/** A tool offered to the model: its name, what it does, and the JSON schema of its arguments. */
data class ToolSpec(val name: String, val description: String, val parameters: JSONObject)
