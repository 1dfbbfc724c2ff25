package com.mireto.companion.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import com.mireto.companion.theme.LocalCrystal
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** "+N −M" in the theme's green and red, dimmed when [muted]; null when both counts are zero. */
@Composable
fun lineCounts(additions: Int, deletions: Int, muted: Boolean): AnnotatedString? {
    // Negative counts are treated as zero.
    if (additions <= 0 && deletions <= 0) return null
    val c = LocalCrystal.current
    val alpha = if (muted) 0.6f else 1f
    return AnnotatedString.Builder().apply {
        if (additions > 0) {
            // Scales the theme color's own alpha rather than replacing it, so a 0.8-alpha green
            // becomes 0.48 when muted.
            pushStyle(SpanStyle(color = c.green.copy(alpha = c.green.alpha * alpha)))
            append("+$additions")
            pop()
        }
        if (deletions > 0) {
            // The separator appears only when both halves show.
            if (additions > 0) append(" ")
            pushStyle(SpanStyle(color = c.red.copy(alpha = c.red.alpha * alpha)))
            append("−$deletions")
            pop()
        }
    }.toAnnotatedString()
}

/** "N added, M removed" / just one half — for the spoken edit count. */
internal fun spokenCounts(additions: Int, deletions: Int): String? =
    listOfNotNull(
        if (additions > 0) "$additions added" else null,
        if (deletions > 0) "$deletions removed" else null,
    ).joinToString(", ").takeIf { it.isNotEmpty() }

/** The count text style: 12sp with tabular numerals. */
internal val countStyle: TextStyle
    /**
     * A getter, not a stored value, because it reads the current composition's text style; "tnum"
     * keeps digits equal width.
     */
    @Composable get() =
        LocalTextStyle.current.copy(
            fontSize = 12.sp,
            fontFeatureSettings = "tnum",
        )
