package com.mireto.companion.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/** A JSON object from pairs; a null value leaves its key out, lists and maps become JSON. */
fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply {
    for ((key, value) in pairs) if (value != null) put(key, JSONObject.wrap(value))
}

/** A JSON array of the items, each wrapped as [obj] wraps values. */
fun arr(items: Iterable<Any?>): JSONArray = JSONArray().apply {
    for (item in items) put(JSONObject.wrap(item))
}

/** The string at [key]; null when it is missing or not a string. */
fun JsonObject.text(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

/** The boolean at [key]; false when it is missing or not a boolean. */
fun JsonObject.flag(key: String): Boolean =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: false

/** The array at [key]; null when it is missing or not an array. */
fun JsonObject.array(key: String): JsonArray? = get(key)?.takeIf { it.isJsonArray }?.asJsonArray

/** The number at [key] rounded to a whole Long; null when it is missing or not a number. */
fun JsonObject.number(key: String): Long? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble?.roundToLong()
