package com.mireto.companion.remote

import org.json.JSONArray
import org.json.JSONObject

/** Safe JSONObject field readers — the wire format is open-ended, so fields are
 * optional and mis-typed values are tolerated rather than throwing. */
fun JSONObject.string(key: String): String? {
    // Numbers and booleans give null here, not their text; valueString converts those.
    val v = opt(key)
    return if (v is String) v else null
}

/**
 * Non-object entries are dropped, so indices can shift.
 */
fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Null slots become JSONObject.NULL, keeping the list non-null.
 */
fun JSONArray.values(): List<Any> = (0 until length()).map { opt(it) ?: JSONObject.NULL }

/** A message/content part's `type` discriminator ("" when absent). */
fun Any.partType(): String = (this as? JSONObject)?.string("type") ?: ""
