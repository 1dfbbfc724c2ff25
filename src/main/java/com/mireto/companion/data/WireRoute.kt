/*
 * Describes one request target: wire format, URL, headers, cloud flag.
 */
package com.mireto.companion.data

data class WireRoute(val format: WireFormat, val url: String, val headers: Map<String, String>, val cloud: Boolean)
