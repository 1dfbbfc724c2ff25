/*
 * Pairs a key and a label with the HubForce that goes with them.
 */
package com.mireto.companion.remote

data class HubChoice(val key: String, val label: String, val force: HubForce)
