/*
 * Carries one decoded server-sent event: its name and joined data lines.
 */
package com.mireto.companion.remote

data class MacSseEvent(val name: String, val data: String)
