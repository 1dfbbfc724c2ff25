package com.mireto.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.mireto.companion.theme.Crystal

/** Lazy list item showing one chunk of the text file in the code font. */
class TextPageItem(private val items: List<String>, private val crystal: Crystal) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Line height is about 1.43 times the 12.5 sp font, so chunks keep even line spacing in
        // the code font.
        Text(
            items[i],
            color = crystal.text,
            fontSize = 12.5.sp,
            fontFamily = codeFont,
            lineHeight = 17.9.sp,
        )
    }
}
