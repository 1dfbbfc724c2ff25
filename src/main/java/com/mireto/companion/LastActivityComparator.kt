/*
 * Sorts JSON objects newest first by lastActivityTime, treating a missing time as 0.0.
 */
package com.mireto.companion

import org.json.JSONObject
import java.util.Comparator

internal class LastActivityComparator : Comparator<JSONObject> {
    override fun compare(lhs: JSONObject, rhs: JSONObject): Int =
        rhs.optDouble("lastActivityTime", 0.0).compareTo(lhs.optDouble("lastActivityTime", 0.0))
}
