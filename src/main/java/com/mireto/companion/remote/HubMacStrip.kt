/*
 * Groups pills with an optional counter and counter detail; the default strip has no pills and no
 * counter.
 */
package com.mireto.companion.remote

data class HubMacStrip(
    val pills: List<HubMacPill> = emptyList(),
    val counter: String? = null,
    val counterDetail: String? = null,
)
