/*
 * Draws a code card's header strip and the entries of its menu, driven by two
 * MutableState<Boolean> flags that the caller owns. The header shows the lowercased language name
 * and a copy button whose icon and spoken label follow the copied flag. The button only calls
 * onCopy and never sets that flag itself. The menu offers a copy entry and reply items, and each
 * closes the menu by setting the expanded flag to false through the small helpers at the end.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Code
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.Crystal

@Composable
internal fun codeCardCopyButton(
    language: String,
    crystal: Crystal,
    onCopy: () -> Unit,
    copiedState: MutableState<Boolean>,
) {
    // Reading the state's value during composition subscribes this row to it, so setting
    // copiedState later recomposes the row and swaps both the icon and the label.
    val copied = readCopied(copiedState)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight of 1f gives the language text all width left over, which pins the fixed 44 by
        // 36 dp button to the end of the row. One line keeps the text within the 36 dp height.
        Text(
            text = language.lowercase(),
            modifier = Modifier
                .padding(start = 14.dp)
                .weight(1f),
            color = crystal.secondary,
            fontSize = 12.sp,
            fontFamily = codeFont,
            maxLines = 1,
        )
        // One string serves as both the click label and the content description, so the two always
        // agree.
        val copyLabel = L(if (copied) "Copied" else "Copy code")
        // The box is a larger touch target than the 16 dp icon inside it.
        Box(
            modifier = Modifier
                .size(44.dp, 36.dp)
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClickLabel = copyLabel, onClick = onCopy)
                .semantics {
                    // The icon's content description is null, so screen readers announce only this
                    // box, as a single button.
                    contentDescription = copyLabel
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                if (copied) {
                    Icons.Outlined.Done
                } else {
                    Icons.Outlined.ContentCopy
                },
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = crystal.secondary,
            )
        }
    }
}

@Composable
internal fun codeCardMenuItems(
    onCopy: () -> Unit,
    metrics: List<ReplyMenuItem>,
    menuExpandedState: MutableState<Boolean>,
    iosMenu: ColumnScope,
) {
    // Closes the menu before copying.
    IosMenuItem(
        L("Copy Code"),
        {
            setMenuExpanded(menuExpandedState, false)
            onCopy()
        },
        icon = Icons.Outlined.Code,
    )
    // The lambda given to the reply items only closes the menu by setting the expanded flag to
    // false.
    iosMenu.ReplyMenuItems(metrics, { setMenuExpanded(menuExpandedState, false) })
}

internal fun readMenuExpanded(state: MutableState<Boolean>): Boolean = state.value

internal fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readCopied(state: MutableState<Boolean>): Boolean = state.value

internal fun setCopied(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
