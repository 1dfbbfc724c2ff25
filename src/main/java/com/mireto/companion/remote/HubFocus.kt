/*
 * Pairs a task id with a Long value named at.
 */
package com.mireto.companion.remote

data class HubFocus(val taskId: String, val at: Long)
