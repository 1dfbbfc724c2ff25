package com.mireto.companion.remote

import org.json.JSONArray
import org.json.JSONObject

// Plain-call forms of the JSON helpers in RemoteMedia.kt, RemoteModels.kt and MacWorkModels.kt,
// for the files that call them with the value as an argument.

fun valueString(value: Any?): String? = value.valueString()

fun valueText(value: Any?): String? = value.valueText()

fun partType(part: Any?): String = part?.partType() ?: ""

fun values(array: JSONArray): List<Any> = array.values()

internal fun String?.partialString(key: String): String = partialString(this, key)

/** Whitespace runs collapsed to one space, trimmed. */
internal fun String.collapsed(): String = split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

internal fun Any?.at(key: String): Any? = at(this, key)

/** A JSON object's text field; null for anything that is not an object. */
fun string(value: Any?, key: String): String? = (value as? JSONObject)?.string(key)

internal fun field(value: Any?, key: String): Any? = value.field(key)
