/*
 * Pairs a string id with a HubRoute; data-class equality compares both fields.
 */
package com.mireto.companion.remote

data class HubCard(
    val id: String,
    val route: HubRoute,
)
