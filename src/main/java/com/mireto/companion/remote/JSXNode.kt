package com.mireto.companion.remote

/**
 * A node of a template's reply. A string node carries no `tag` (see [string]).
 */
data class JSXNode(
    val tag: String?,
    val attributes: Map<String, String> = emptyMap(),
    val children: List<JSXNode> = emptyList(),
    val text: String = "",
) {
    companion object {
        fun element(
            tag: String,
            attributes: Map<String, String> = emptyMap(),
            children: List<JSXNode> = emptyList(),
        ) = JSXNode(tag, attributes, children)

        /**
         * String nodes keep a null tag; elements keep the default empty text.
         */
        fun string(text: String) = JSXNode(tag = null, text = text)
    }
}
