/*
 * Holds an action and an optional target session id, and exposes them as JSON.
 */
package com.mireto.companion.remote

import org.json.JSONObject

data class HubForce(val action: String, val targetSessionId: String? = null) {
  /**
   * Each read builds a new JSONObject; a null targetSessionId leaves its key out instead of
   * writing JSON null.
   */
  val json: JSONObject
    get() {
      val o = JSONObject().put("action", action)
      if (targetSessionId != null) o.put("targetSessionId", targetSessionId)
      return o
    }
}
