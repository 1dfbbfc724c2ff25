package com.mireto.companion.ui

import android.graphics.Typeface
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp
import com.mireto.companion.R
import java.io.File

// Semibold mono family bundled with the app.
val CodeFontSemiBold: FontFamily = FontFamily(Font(R.font.roboto_mono_semibold, FontWeight.SemiBold))

/**
 * Line height 31.33sp over 26sp text; Trim.Both drops the extra space above the first line and
 * below the last.
 */
val InviteCodeStyle: TextStyle = TextStyle(
    fontSize = 26.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = CodeFontSemiBold,
    letterSpacing = 2.sp,
    lineHeight = 31.33.sp,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Proportional,
        trim = LineHeightStyle.Trim.Both,
        mode = LineHeightStyle.Mode.Fixed,
    ),
)

// Typeface from the first readable system mono file that loads, null when none does.
// CodeTint measures with the same typeface so run widths match the laid-out text.
internal val codeTypeface: Typeface? by lazy {
    // Files that exist but fail to parse are skipped; lazy caches the result, null included, so
    // probing happens once.
    MONO_FILES.asSequence()
        .map(::File)
        .filter(File::canRead)
        .firstNotNullOfOrNull { runCatching { Typeface.createFromFile(it) }.getOrNull() }
}

// Mono family for inline code, falling back to the platform monospace family.
val codeFont: FontFamily by lazy {
    // Built from the same typeface CodeTint measures with, so chip widths match the drawn text.
    codeTypeface?.let { FontFamily(it) } ?: FontFamily.Monospace
}

// System mono font files probed in order.
private val MONO_FILES = listOf(
    "/system/fonts/DroidSansMono.ttf",
    "/system/fonts/RobotoMono-Regular.ttf",
    "/system/fonts/CutiveMono.ttf",
)
