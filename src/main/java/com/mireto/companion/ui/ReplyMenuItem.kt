package com.mireto.companion.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** An item in a reply's menu: a title, a leading icon, and whether it's available right now
 *  ([enabled]). [asks] is optional and takes a text; [run] is the item's action. */
class ReplyMenuItem(
    val title: String,
    val icon: ImageVector,
    val enabled: Boolean = true,
    val asks: ((String) -> Unit)? = null,
    val run: () -> Unit,
)
