/*
 * Renders the total-usage row of a usage sheet and the cache-hit chip it may carry. UsageTotal
 * joins the token count and its unit into one single-line text that fills the free width, and adds
 * CacheHitChip only when a hit share is given. The chip picks its colors from percent bands and
 * the current LocalCrystal theme. Both texts use the shared tnum style, so digits keep equal
 * widths as values change.
 */
package com.mireto.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mireto.companion.remote.UsageFormat
import com.mireto.companion.theme.LocalCrystal

// 等宽数字（tabular figures），让数字列对齐。
private val tnum = TextStyle(fontFeatureSettings = "tnum")

@Composable
internal fun UsageTotal(cacheHit: Double?, tokens: String, tokensUnit: String) {
    val crystal = LocalCrystal.current
    // 左对齐；总量与单位用 annotated 拼串放进同一个 Text，空间不够时末尾省略号。
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text only the width the chip leaves, so a long total is cut with an
        // ellipsis and the chip is never squeezed.
        Text(
            text = androidx.compose.ui.text.buildAnnotatedString {
                withStyle(
                    SpanStyle(
                        color = crystal.text,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                ) { append(tokens) }
                // The leading space is part of the smaller unit span, so it separates count and
                // unit without extra layout.
                withStyle(
                    SpanStyle(
                        color = crystal.secondary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                ) { append(" $tokensUnit") }
            },
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.weight(1f),
            style = tnum,
        )
        // 缓存命中占比为 null 时整块不出。
        if (cacheHit != null) {
            CacheHitChip(cacheHit)
        }
    }
}

/// 缓存命中占比 chip。
@Composable
fun CacheHitChip(percent: Double) {
    val crystal = LocalCrystal.current
    val iosColors = ios
    // 背景红通道 < 0.5 视为暗底。
    val isDark = crystal.background.red < 0.5f
    // Bands are inclusive at the lower edge. For example, 70 is green, 45 is amber, and 29.9 falls
    // to the theme red.
    val tint = when {
        percent >= 70 -> iosColors.green
        percent >= 30 -> iosColors.amber
        else -> crystal.red
    }
    // These use the same thresholds as tint, so dot, text and background always stay in one band.
    // Only the red band depends on isDark.
    val fill = when {
        percent >= 70 -> iosColors.greenFill
        percent >= 30 -> iosColors.amberFill
        // 低命中回退红色浅底；暗底用 0.14 alpha。
        isDark -> Color(0xFFF87171).copy(alpha = 0.14f)
        else -> Color(0xFFFEE2E2)
    }
    val text = fill(L("Cache hit %@"), UsageFormat.share(percent))
    // clearAndSetSemantics replaces the dot's and the text's semantics, so screen readers hear the
    // chip once, as the same label it shows.
    Row(
        modifier = Modifier
            .height(22.dp)
            .clip(CircleShape)
            .background(fill)
            .padding(start = 8.dp, end = 9.dp)
            .clearAndSetSemantics { contentDescription = text },
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This draws a 6dp dot in the tint color, placed 5dp before the label by spacedBy.
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(tint),
        )
        // With softWrap off and maxLines 1, the label stays on the 22dp pill's single line.
        Text(
            text = text,
            color = tint,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            softWrap = false,
            maxLines = 1,
            style = tnum,
        )
    }
}
