/*
 * Two composables for a question card: a single-line text field that shows placeholder text until
 * the caller's value is non-empty, and a full-width text link that fades while held. Neither keeps
 * its own text or click state; callers pass values in and receive edits and taps through
 * callbacks, and both take text colors from LocalCrystal.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

/**
 * Edits go back to the caller through onValueChange, so the field shows only what the caller
 * passes back as value. A false inputEnabled sets both enabled off and readOnly on.
 */
@Composable
private fun QuestionInput(
    value: String,
    colors: IosColors,
    placeholder: String,
    inputEnabled: Boolean,
    scrollEnabled: Boolean,
    focusRequester: FocusRequester,
    onValueChange: (String) -> Unit,
) {
    // Remembered so the scroll offset survives recomposition; it is attached only when
    // scrollEnabled is true.
    val scrollState = rememberScrollState()
    // The horizontalScroll modifier is chained before focusRequester, so focus targets the
    // scrolled field.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        enabled = inputEnabled,
        readOnly = !inputEnabled,
        singleLine = true,
        maxLines = 1,
        textStyle = TextStyle(
            color = LocalCrystal.current.text,
            fontSize = 15.sp,
            lineHeight = 18.sp,
        ),
        cursorBrush = SolidColor(Color(0xFF007AFF)),
        modifier = Modifier
            .fillMaxWidth()
            .then(if (scrollEnabled) Modifier.horizontalScroll(scrollState) else Modifier)
            .focusRequester(focusRequester),
        decorationBox = { field ->
            Box(modifier = Modifier.padding(horizontal = 14.dp, vertical = 13.dp)) {
                // Placeholder is drawn under the field only while nothing has been typed
                if (value.isEmpty()) {
                    // Uses the same 15sp size and 18sp line height as the typed text so both line
                    // up, and a long placeholder is cut to one line with an ellipsis.
                    Text(
                        text = placeholder,
                        color = colors.placeholder,
                        fontSize = 15.sp,
                        lineHeight = 18.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // Drawn after the placeholder, so the field sits on top inside the same 14dp by
                // 13dp padding.
                field()
            }
        },
    )
}

/**
 * The 28dp row is tappable across the full width but shows no ripple; the only press feedback is
 * the dimmed text.
 */
@Composable
internal fun TellLink(title: String, enabled: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // Presses are ignored when enabled is false, so the text stays at full opacity then.
    val pressed by interactionSource.collectIsPressedAsState()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Alpha drops to 0.2 while held and returns to 1 on release.
        Text(
            text = title,
            modifier = Modifier.alpha(if (pressed) 0.2f else 1f),
            color = LocalCrystal.current.secondary,
            fontSize = 12.sp,
            lineHeight = 14.33.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
