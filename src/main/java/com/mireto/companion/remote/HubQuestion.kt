/*
 * Holds a question shown to the user: display text, an answer mode that defaults to select, and
 * label/value options.
 */
package com.mireto.companion.remote

data class HubQuestion(
    val id: String,
    val kind: String = "question",
    val title: String = "",
    val message: String = "",
    val detail: String = "",
    val mode: String = "select",
    val options: List<Option> = emptyList(),
    val allowsMultipleSelection: Boolean = false,
) {
    data class Option(val label: String, val value: String)
}
