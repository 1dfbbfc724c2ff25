package com.mireto.companion.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.mireto.companion.theme.LocalCrystal

/** 用量内容: 等宽数字。 */
private val tnum = TextStyle(fontFeatureSettings = "tnum")

// ───── 区块小标题 ─────
@Composable
internal fun UsageSection(text: String, modifier: Modifier = Modifier, align: TextAlign = TextAlign.Start) {
    // a11y: 标记为标题供读屏跳转。
    Text(text, modifier = modifier.semantics { heading() }, color = LocalCrystal.current.secondary, fontSize = 12.sp, fontWeight = FontWeight.Medium, textAlign = align, maxLines = 1)
}

// ───── 用量数字 ─────
@Composable
internal fun UsageValue(text: String, weight: FontWeight, modifier: Modifier = Modifier, color: Color = LocalCrystal.current.text, align: TextAlign = TextAlign.End) =
    Text(text, modifier = modifier, color = color, fontSize = 15.sp, fontWeight = weight, textAlign = align, maxLines = 1, style = tnum)
