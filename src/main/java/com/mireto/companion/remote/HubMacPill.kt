/*
 * Holds a keyed status pill with a title, state, detail text and a Target.
 */
package com.mireto.companion.remote

data class HubMacPill(
    val key: String,
    val title: String,
    val state: String,
    val detail: String,
    val target: Target,
) {
  /**
   * Because Target is sealed, a when over Chat and Task covers every case; only Task allows a null
   * session id.
   */
  sealed interface Target {
    data class Chat(val sessionId: String) : Target
    data class Task(val id: String, val sessionId: String?) : Target
  }
}
