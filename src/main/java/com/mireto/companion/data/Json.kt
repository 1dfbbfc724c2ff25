package com.mireto.companion.data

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
